/*
 * Returns a command's result across a Messenger as a Bundle with the keys "sender", "success" and
 * "result". sendResult packs these keys and ReplyCallback unpacks them into a Reply, so the keys
 * on both sides must stay the same.
 */
package speech.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends a command's result back to the Messenger that started it.
 */
public final class MessengerUtils {
    private MessengerUtils() {
    }

    public static void sendResult(Messenger messenger, String sender, boolean success, int result) {
        // The Message comes from the platform's pool rather than being allocated each time.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("sender", sender);
        data.putBoolean("success", success);
        data.putInt("result", result);
        message.setData(data);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            // A RemoteException is thrown when the receiving side is gone; the result is then
            // logged and lost, and the caller is not told.
            Logger.warn("MessengerUtils", "Failed to send result of %s", e, sender);
        }
    }

    public static class Reply {
        public String sender;
        public boolean success;
        public int result;
    }

    /**
     * Receives the results on the main thread.
     */
    public abstract static class ReplyCallback extends Handler {
        public ReplyCallback() {
            // Binding to the main looper means that onResult always runs on the UI thread,
            // whichever thread sent the message.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Reply reply = new Reply();
            // A key that is missing reads as null, false or 0.
            reply.sender = data.getString("sender");
            reply.success = data.getBoolean("success");
            reply.result = data.getInt("result");
            onResult(reply);
        }

        public abstract void onResult(Reply reply);
    }
}
