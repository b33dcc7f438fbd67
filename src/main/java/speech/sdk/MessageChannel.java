/*
 * Contract for a path-keyed message source. Listeners register and unregister per path and receive
 * Message2 values holding a context, the path and the raw bytes. getSubscriptions reports the
 * channel's SubscriptionConfig for a context.
 */
package speech.sdk;

import android.content.Context;

public interface MessageChannel {

    public static class Message2 {
        public final byte[] data;
        public final String path;
        public final Context context;

        public Message2(Context context, String path, byte[] data) {
            this.context = context;
            this.path = path;
            this.data = data;
        }
    }

    public interface MessageListener {
        void onMessage(Message2 message2);
    }

    void addListener(String path, MessageListener messageListener);
    void removeListener(String path, MessageListener messageListener);
    SubscriptionConfig getSubscriptions(Context context);
}
