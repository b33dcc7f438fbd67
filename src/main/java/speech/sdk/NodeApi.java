package speech.sdk;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;

import java.util.List;

/**
 * Node queries and peer listener registration; every call returns a PendingResult on the given
 * client.
 */
public interface NodeApi {
    /**
     * Register with addPeerListener; pass the same instance to removePeerListener to stop
     * notifications.
     */
    public interface PeerListener {

        void onPeerConnected(Node2 peer);

        void onPeerDisconnected(Node2 peer);
    }

    public interface GetLocalNodeResult extends Result {
        public Node2 getNode();
    }

    /**
     * Result of getConnectedNodes, listing each connected node.
     */
    public interface GetConnectedNodesResult extends Result {

        public List<Node2> getNodes();
    }

    /**
     * Adds a listener which will be called when a peer connects or disconnects.
     */
    public PendingResult<Status> addPeerListener(TorsazoApiClient apiClient,
                                                 PeerListener listener);

    /**
     * Gets a ResultObject for the local node.
     */
    public PendingResult<GetLocalNodeResult> getLocalNode(TorsazoApiClient apiClient);

    /**
     * Removes a listener so it will no longer receive notifications.
     */
    public PendingResult<Status> removePeerListener(TorsazoApiClient apiClient,
                                                    PeerListener listener);

    /**
     * Returns the ResultObject for all nodes which are connected to the
     * device.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(TorsazoApiClient apiClient);
}
