package speech.sdk;

/**
 * A device node, identified by id and shown by display name.
 */
public interface Node2 {
    /**
     * Returns the device name.
     */
    public String getDisplayName();

    /**
     * Returns the device node id.
     */
    public String getId();

    public boolean isNearby();
}
