/*
 * Sends messages and adds or removes message listeners through the wearable service. Each method
 * wraps one operation in a WearableCall, passes it to client.setResult and returns the
 * PendingResult it gets back. The call's execute method issues the operation and passes the call
 * itself as the callback for the answer. Sending goes straight to the registry; listeners go
 * through NodeApiService, which keeps a binder for each listener.
 */
package speech.sdk;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

public class MessageApiImpl implements MessageApi {

    @Override
    public PendingResult<SendMessageResult> sendMessage(TorsazoApiClient client, final String nodeId,
            final String path, final byte[] data) {
        return client.setResult(new WearableCall<SendMessageResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.sendMessage(this, nodeId, path, data);
            }

            @Override
            protected Result createFailedResult(Status status) {
                // The result for the given Status pairs that Status with -1.
                return new WearableResults.SendMessageResultImpl(status, -1);
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(TorsazoApiClient client, final MessageListener listener) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                // No intent filters are given for message listeners.
                service.addListener(this, listener, null);
            }
        });
    }

    @Override
    public PendingResult<Status> removeListener(TorsazoApiClient client, final MessageListener listener) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                service.removeListener(this, listener);
            }
        });
    }
}
