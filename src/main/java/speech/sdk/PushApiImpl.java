/*
 * Implements push registration: register hands the client a PushTask whose execute casts the live
 * connection to PushServiceClient and asks it to start push with the given config. The client
 * later completes the task with the Status the service returns; if the task fails before that,
 * createFailedResult hands back the failure Status unchanged as the result.
 */
package speech.sdk;

import android.os.RemoteException;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.internal.PushConfig;

public class PushApiImpl implements PushApi {

    @Override
    public PendingResult<Status> register(TorsazoApiClient mobvoiapiclient, final PushConfig config) {
        return mobvoiapiclient.setResult(new PushTask() {
            @Override
            protected void execute(Api.Connection connection) throws RemoteException {
                doExecute((PushServiceClient) connection);
            }
            protected Status passThrough(Status status) {
                return status;
            }

            protected void doExecute(PushServiceClient client) throws RemoteException {
                client.requestPush(this, config);
            }

            @Override
            protected Result createFailedResult(Status status) {
                return passThrough(status);
            }
        });
    }
}
