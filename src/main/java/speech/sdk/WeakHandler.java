/*
 * Forwards each message to a listener held only through a weak reference, so pending messages do
 * not keep the listener alive; once the listener is collected, messages are dropped silently.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private WeakReference<WeakHandler.MessageListener> listener;

    /**
     * Uses the current thread's looper.
     */
    public WeakHandler(@NonNull WeakHandler.MessageListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public WeakHandler(@NonNull WeakHandler.MessageListener listener, Looper looper) {
        super(looper);
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        WeakHandler.MessageListener l = this.listener.get();
        if(l != null) {
            l.onMessage(msg);
        }

    }

    public interface MessageListener {
        void onMessage(Message message);
    }
}
