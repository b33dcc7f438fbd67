package speech.sdk;

/** A peer that connected or disconnected. */
public class NodeEvent {
    public final Node2 node;
    public final boolean connected;

    public NodeEvent(Node2 node, boolean connected) {
        this.node = node;
        this.connected = connected;
    }
}
