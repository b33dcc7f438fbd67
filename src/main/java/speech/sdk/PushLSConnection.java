/*
 * Every use of pending, listener and binding happens in a runnable posted to the handler. They are
 * therefore only touched on the given looper's thread and need no locks.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * PushService's link to one app's push listener service (action
 * com.torsazo.android.push.BIND_LISTENER in the app's package): binds it on the first message,
 * keeps the messages that come before the bind completes, and hands each one to the listener.
 */
public class PushLSConnection implements ServiceConnection {
    private static final String TAG = "PushLSConnection";
    private static final String ACTION_BIND_LISTENER = "com.torsazo.android.push.BIND_LISTENER";

    private final Context context;
    private final AppKey appKey;
    private final Handler handler;
    /**
     * Messages in arrival order. Emptied after each delivery and when the bind fails.
     */
    private final List<String> pending = new ArrayList<>();
    private PushListener listener;
    /**
     * True from a successful bindService until onServiceConnected, so messages arriving meanwhile
     * queue up instead of binding again.
     */
    private boolean binding;

    public PushLSConnection(Context context, AppKey appKey, Looper looper) {
        this.context = context;
        this.appKey = appKey;
        this.handler = new Handler(looper);
    }

    public void pushMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Queued first, so both the connected and the still-binding cases deliver through
                // deliver().
                pending.add(message);
                if (listener != null) {
                    deliver();
                } else if (!binding) {
                    Intent intent = new Intent(ACTION_BIND_LISTENER).setPackage(appKey.packageName);
                    binding = context.bindService(intent, PushLSConnection.this, Context.BIND_AUTO_CREATE);
                    // bindService returned false, meaning no matching service in that package, so
                    // the queued messages are dropped.
                    if (!binding) {
                        Logger.warn(TAG, "no push listener in " + appKey.packageName);
                        pending.clear();
                    }
                }
            }
        });
    }

    /**
     * A RemoteException on one message is logged and the others are still tried. The whole queue
     * is cleared afterwards, so failed messages are not retried.
     */
    private void deliver() {
        for (String message : pending) {
            try {
                listener.onPushMessage(message);
            } catch (RemoteException e) {
                Logger.warn(TAG, "push to " + appKey.packageName + " failed: " + e);
            }
        }
        pending.clear();
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder service) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                binding = false;
                listener = PushListener.Stub.asInterface(service);
                deliver();
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Once disconnected, listener is null and binding is false, so the next
                // pushMessage calls bindService again.
                listener = null;
            }
        });
    }
}
