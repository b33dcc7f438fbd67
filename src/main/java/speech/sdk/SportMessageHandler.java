/*
 * Passes each message whose path starts with /sports, payload included, to the shared
 * SportMessageDispatcher and ignores every other path.
 */
package speech.sdk;

public class SportMessageHandler implements MessageChannel.MessageListener {

    @Override
    public void onMessage(MessageChannel.Message2 message) {
        final String path = message.path;
        final byte[] payload = message.data;

        if (path.startsWith("/sports")) {
            SportMessageDispatcher.getInstance().dispatch(path, payload);
        }
    }
}
