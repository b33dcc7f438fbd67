package speech.sdk;

import android.os.RemoteException;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;

/**
 * A call of the wearable APIs: run against the service registry of the client's connection,
 * which answers through this call's WearableCallback. Calls that return another result than a
 * Status override createFailedResult.
 */
public abstract class WearableCall<R extends Result> extends TaskLib.ApiCallBase<R, NodeApiService>
        implements WearableCallback {
    protected WearableCall() {
        super(WearableApi.API_KEY);
    }

    protected abstract void execute(NodeApiService client, IWearableService registry) throws RemoteException;

    @Override
    protected void execute(Api.Connection connection) throws RemoteException {
        NodeApiService client = (NodeApiService) connection;
        execute(client, client.getRegistry());
    }

    @Override
    protected Result createFailedResult(Status status) {
        return status;
    }

    @Override
    public void onStatus(Status status) {
        setResult((R) createFailedResult(status));
    }

    @Override
    public void onResult(Result result) {
        setResult((R) result);
    }
}
