/*
 * Receives the wearable service's event callbacks. For each one the wrapped listener's type can
 * handle, it posts a task to a Handler on the given looper that calls the listener there, and it
 * drops events of kinds the listener does not implement at once. A listener implementing several
 * of the interfaces gets every matching kind. release only stops delivery; posted tasks stay
 * queued and do nothing.
 */
package speech.sdk;

import android.os.Handler;
import android.os.Looper;

import com.torsazo.android.wearable.internal.DataHolder;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.android.wearable.internal.NodeHolder;

/**
 * Hands the events the wearable service delivers to a MessageListener, DataListener or
 * PeerListener, whichever the listener is, on the given looper.
 */
public class ListenerAdapter extends EventListener.Stub {
    /**
     * Kept as Object so one adapter serves any of the three listener types; each callback checks
     * the type with instanceof.
     */
    private final Object listener;
    private final Handler handler;
    /** Set when the listener is removed: events already queued for it are dropped. */
    private volatile boolean released;

    public ListenerAdapter(Object listener, Looper looper) {
        this.listener = listener;
        this.handler = new Handler(looper);
    }

    public Object getListener() {
        return listener;
    }

    public void release() {
        released = true;
    }

    private void post(Runnable event) {
        handler.post(() -> {
            // The check runs on the looper thread at delivery time; volatile makes a release from
            // another thread visible there.
            if (!released) {
                event.run();
            }
        });
    }

    @Override
    public void onDataChanged(final DataHolder dataHolder) {
        if (listener instanceof TorsazoDataApi.DataListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    DataEventBuffer buffer = new DataEventBuffer(dataHolder);
                    try {
                        ((TorsazoDataApi.DataListener) listener).onDataChanged(buffer);
                    } finally {
                        // The buffer is released even when the listener throws, so the listener
                        // must not keep it past onDataChanged.
                        buffer.release();
                    }
                }
            });
        }
    }

    @Override
    public void onMessageReceived(final MessageEventHolder messageEvent) {
        if (listener instanceof MessageApi.MessageListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((MessageApi.MessageListener) listener).onMessageReceived(messageEvent);
                }
            });
        }
    }

    @Override
    public void onPeerConnected(final NodeHolder node) {
        if (listener instanceof NodeApi.PeerListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((NodeApi.PeerListener) listener).onPeerConnected(node);
                }
            });
        }
    }

    @Override
    public void onPeerDisconnected(final NodeHolder node) {
        if (listener instanceof NodeApi.PeerListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((NodeApi.PeerListener) listener).onPeerDisconnected(node);
                }
            });
        }
    }
}
