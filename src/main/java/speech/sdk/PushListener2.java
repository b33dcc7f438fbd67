/*
 * Receives push messages over Binder and wraps each text in a PushMessage sent as a Message to
 * handler, so the text is processed on that handler's thread rather than the binder thread.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

public class PushListener2 extends PushListener.Stub {
    private Handler handler;

    class PushMessage {
        String text;
        PushMessage(String text) {
            this.text = text;
        }
    }

    public PushListener2() {
    }

    @Override
    public void onPushMessage(String text) throws RemoteException {
        AppLog.debug("PushServiceListener", "onPushMessage: " + text);
        Message msg = handler.obtainMessage();
        msg.obj = new PushMessage(text);
        msg.sendToTarget();
    }
}
