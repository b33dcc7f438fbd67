/*
 * Each method wraps one data-layer request in a WearableCall and hands it to the client's
 * setResult, which returns the PendingResult the caller waits on. The call object itself is passed
 * as the callback of the service or registry request it makes. Peer listener changes go to the
 * node service, while local and connected-node lookups go to the registry. Only the two lookups
 * supply their own failed result.
 */
package speech.sdk;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

import java.util.ArrayList;

public class ChannelApiImpl implements NodeApi {

    @Override
    public PendingResult<Status> addPeerListener(TorsazoApiClient client, final PeerListener listener) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                service.addListener(this, listener, null);
            }
        });
    }

    @Override
    public PendingResult<Status> removePeerListener(TorsazoApiClient client, final PeerListener listener) {
        return client.setResult(new WearableCall<Status>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                service.removeListener(this, listener);
            }
        });
    }

    @Override
    public PendingResult<GetLocalNodeResult> getLocalNode(TorsazoApiClient client) {
        return client.setResult(new WearableCall<GetLocalNodeResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.getLocalNode(this);
            }

            @Override
            protected Result createFailedResult(Status status) {
                // On failure the result carries the failed status and a null node.
                return new WearableResults.LocalNodeResultImpl(status, null);
            }
        });
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(TorsazoApiClient client) {
        return client.setResult(new WearableCall<GetConnectedNodesResult>() {
            @Override
            protected void execute(NodeApiService service, IWearableService registry) {
                registry.getConnectedNodes(this);
            }

            @Override
            protected Result createFailedResult(Status status) {
                // An empty list, not null, lets callers iterate the nodes of a failed result.
                return new WearableResults.ConnectedNodesResultImpl(status, new ArrayList<Node2>());
            }
        });
    }
}
