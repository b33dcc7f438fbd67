/*
 * Runs on a given Looper and moves each LocalServiceConnection through binding, delivering queued
 * events and unbinding. Each step is a Message whose obj is the connection. What 1 and 2 both run
 * processConnection; 2 first stores the binder carried in the message data. What 3 drops the stub,
 * and what 4 is a delayed final publish followed by unbind. Before binding, the client's stored
 * AppKey must equal one freshly computed from the installed package.
 */
package speech.sdk;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.torsazo.android.wearable.WearableService;

public class ConnectionHandler extends Handler {
    final WearableService service;
    private boolean isShutdown = false;

    /**
     * Lets other classes in the package build a message for this handler, since createMessage is
     * private.
     */
    static Message messageFor(ConnectionHandler handler, LocalServiceConnection connection, int what) {
        return handler.createMessage(connection, what);
    }

    public ConnectionHandler(WearableService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    private Message createMessage(LocalServiceConnection connection, int what) {
        Message message = obtainMessage(what);
        message.obj = connection;
        return message;
    }

    /**
     * A failed bind discards the queued events. When publishPending returns true (all sent, or no
     * stub yet), a what-4 message is scheduled 8000 ms later. When it returns false (a remote call
     * failed), the connection is unbound and what 1 is posted, so the cycle restarts with a fresh
     * bind.
     */
    private void processConnection(LocalServiceConnection connection) {
        if (!bindConnection(connection)) {
            connection.clearTasks();
        } else if (publishPending(connection)) {
            sendMessageDelayed(createMessage(connection, 4), 8000);
        } else {
            connection.unbind(this.service);
            createMessage(connection, 1).sendToTarget();
        }
    }

    /**
     * An already bound connection skips verification. A missing package, or a key that differs
     * from the one the client registered, refuses the bind. A bind() that returns false is still
     * followed by unbind before failure is reported.
     */
    private boolean bindConnection(LocalServiceConnection connection) {
        if (connection.isBound()) {
            return true;
        }

        try {
            AppKey appKey = SignatureDigests.getAppKey(this.service, connection.getClientName());
            if (!connection.getClientKey().equals(appKey)) {
                AppLog.warn("ConnectionHandler", "appkey mismatch for " + connection.getClientKey() + " !=" + appKey);
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("ConnectionHandler", "The app is not exists", e);
            return false;
        }

        try {
            if (connection.bind(this.service)) {
                AppLog.debug("ConnectionHandler", "binded " + connection.getClientName());
                return true;
            }
            connection.unbind(this.service);
            return false;
        } catch (SecurityException e2) {
            AppLog.error("ConnectionHandler", "Security issues when connecting to " + connection.getClientName(), e2);
            return false;
        }
    }

    private static boolean publishEvent(EventListener listener, WearableEvent event) {
        try {
            event.dispatch(listener);
            return true;
        } catch (RemoteException e) {
            AppLog.error("ConnectionHandler", "Fail to publish event: " + event, e);
            return false;
        }
    }

    /**
     * With no stub yet, it returns true and sends nothing, so the caller waits instead of
     * rebinding. Each event is peeked, sent and only then removed with takeTask. An event whose
     * RemoteException ends the loop therefore stays queued for the next attempt. Any other
     * exception is logged and that event is dropped, so it cannot block the queue.
     */
    private static boolean publishPending(LocalServiceConnection connection) {
        EventListener listener = connection.getStub();
        if (listener == null) {
            AppLog.debug("ConnectionHandler", "No service ready to be published: " + connection.getClientName());
            return true;
        }

        for (WearableEvent event = connection.peekTask(); event != null; event = connection.peekTask()) {
            try {
                if (!publishEvent(listener, event)) {
                    return false;
                }

                AppLog.debug("ConnectionHandler", "Event published: " + connection.getClientName() + " " + event);
            } catch (Exception e) {
                BtLog.error("ConnectionHandler", "Publish event failed: " + connection.getClientName() + " " + event, e);
            }
            connection.takeTask();
        }

        return true;
    }

    /**
     * Clearing with null removes every pending message, delayed what-4 ones included. The flag
     * makes handleMessage ignore anything still delivered afterwards.
     */
    public void shutdown() {
        AppLog.debug("ConnectionHandler", "Shut down ConnectionHandler.");

        this.isShutdown = true;
        removeCallbacksAndMessages(null);
        getLooper().quit();
    }

    @Override
    public void handleMessage(Message msg) {
        AppLog.debug("ConnectionHandler", "handleMessage: " + msg);
        if (this.isShutdown) {
            AppLog.debug("ConnectionHandler", "handleMessage: ConnectionHandler is shutdown.");
            return;
        }
        LocalServiceConnection localServiceConnection = (LocalServiceConnection) msg.obj;
        // Any scheduled what-4 for this connection is cancelled first, because each new message
        // replaces it. processConnection may schedule a fresh one.
        removeMessages(4, localServiceConnection);
        if (msg.what == 1) {
            processConnection(localServiceConnection);
        } else if (msg.what == 2) {
            localServiceConnection.setBinder(msg.getData().getBinder("binder"));
            processConnection(localServiceConnection);
        } else if (msg.what == 3) {
            localServiceConnection.clearStub();
        } else if (msg.what == 4) {
            publishPending(localServiceConnection);
            localServiceConnection.unbind(this.service);
        }
    }
}
