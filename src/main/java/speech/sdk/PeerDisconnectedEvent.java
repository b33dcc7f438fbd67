/*
 * Carries the NodeHolder of a peer that disconnected along with its Intent; dispatch hands the
 * holder to the listener's onPeerDisconnected.
 */
package speech.sdk;

import android.content.Intent;
import android.os.RemoteException;

import com.torsazo.android.wearable.internal.NodeHolder;

public class PeerDisconnectedEvent extends WearableEvent {
    private final NodeHolder node;

    public PeerDisconnectedEvent(NodeHolder node, Intent intent) {
        super(intent);
        this.node = node;
    }

    @Override
    public void dispatch(EventListener listener) throws RemoteException {
        listener.onPeerDisconnected(node);
    }
}
