package speech.sdk;

/**
 * A connected peer as NodeService keeps it, by the Bluetooth address it is reached at. The id is
 * replaced when the peer announces another one.
 */
public class NodeEntry {
    public String id;
    public final String displayName;
    public final boolean nearby;
    public final String address;

    public NodeEntry(String id, String displayName, boolean nearby, String address) {
        this.id = id;
        this.displayName = displayName;
        this.nearby = nearby;
        this.address = address;
    }

    @Override
    public String toString() {
        return "NodeEntry[id=" + id + ", name=" + displayName + ", nearby=" + nearby + ", address=" + address + "]";
    }
}
