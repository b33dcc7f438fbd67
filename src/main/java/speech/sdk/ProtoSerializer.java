package speech.sdk;

/**
 * The base the connection and message protos name for ProtoMessage.
 */
public abstract class ProtoSerializer extends ProtoMessage {
}
