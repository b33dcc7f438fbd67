/*
 * Implements the wearable config API by wrapping each request in a WearableCall, handing it to
 * client.setResult and returning the PendingResult that gives back. Each call's execute invokes
 * one method of the wearable service and passes the call object itself to receive the answer. Some
 * methods only forward: disconnect goes to setEnabled with false, and disable to
 * setDataSyncEnabled with false.
 */
package speech.sdk;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

public class DataApiImpl implements WearableConfigApi {

    @Override
    public PendingResult<GetConfigResult> getConfig(TorsazoApiClient client) {
        // Only getConfig overrides createFailedResult, so a failure still yields a config result,
        // carrying the status and a null configuration.
        return client.setResult(new WearableCall<GetConfigResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.getConfig(this);
            }

            @Override
            protected Result createFailedResult(Status status) {
                return new WearableResults.ConfigResultImpl(status, null);
            }
        });
    }

    @Override
    public PendingResult<Status> setConnectionConfiguration(TorsazoApiClient client, final ConnectionConfiguration config) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                // Stores the configuration with false as the last argument; connect sends the same
                // call with true, and that flag is the only difference between them.
                registry.setConnectionConfiguration(this, config, false);
            }
        });
    }

    @Override
    public PendingResult<Status> connect(TorsazoApiClient client, final ConnectionConfiguration config) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.setConnectionConfiguration(this, config, true);
            }
        });
    }

    @Override
    public PendingResult<Status> disconnect(TorsazoApiClient client) {
        // Turns the connection off through setEnabled rather than through a call of its own.
        return setEnabled(client, false);
    }

    @Override
    public PendingResult<Status> setUp(TorsazoApiClient client) {
        return setEnabled(client, false);
    }

    @Override
    public PendingResult<Status> setEnabled(TorsazoApiClient client, final boolean enabled) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.setEnabled(this, enabled);
            }
        });
    }

    @Override
    public PendingResult<Status> setDataSyncEnabled(TorsazoApiClient client, final boolean enabled) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                // Used directly, and by disable, which passes false.
                registry.setDataSyncEnabled(this, enabled);
            }
        });
    }

    @Override
    public PendingResult<Status> reset(TorsazoApiClient client) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                // Asks the service to reset data sync; the outcome arrives as a Status.
                registry.resetDataSync(this);
            }
        });
    }

    @Override
    public PendingResult<Status> disable(TorsazoApiClient client) {
        return setDataSyncEnabled(client, false);
    }
}
