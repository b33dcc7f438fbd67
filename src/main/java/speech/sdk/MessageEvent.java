/*
 * Read-only view of one received message: request id, path, payload, sender node.
 */
package speech.sdk;

public interface MessageEvent {
    public int getRequestId();

    public String getPath();

    public byte[] getData();

    public String getSourceNodeId();
}
