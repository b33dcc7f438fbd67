/*
 * Receives each record published by the reader, on the reader's thread.
 */
package speech.sdk;

public interface PacketListener {
    void onPacket(MmsProto.Record wearable);
}
