/*
 * Binds to one client app's service and keeps a queue of WearableEvent tasks for it. bind and
 * unbind manage the Android binding. The binding callbacks do not set the stub themselves; they
 * post messages to the ConnectionHandler, with what 2 carrying the binder and what 3 marking a
 * disconnect. The task queue is guarded by its own monitor, so enqueue, peek, take and clear may
 * run on different threads.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayDeque;

public final class LocalServiceConnection
        implements ServiceConnection
{

    /**
     * Accessed only inside blocks synchronized on itself, apart from the size read in toString.
     */
    private final ArrayDeque<WearableEvent> pendingTasks = new ArrayDeque<>();

    private final ConnectionHandler dispatcher;

    private PackageRecord connection;

    private final AppKey clientKey;

    private boolean bound;

    private Intent intent;

    private EventListener stub;

    private String name;

    public LocalServiceConnection(PackageRecord conn, String name, Intent i, ConnectionHandler d)
    {
       dispatcher = d;
        this.name = name;
       connection = conn;
       clientKey =  conn.getConfig();
           intent = i;
    }

    public AppKey getClientKey()
    {
        return clientKey;
    }

    /**
     * Replaces the stub even when a different binder arrives while one is held; that case is only
     * logged.
     */
    public void setBinder(IBinder binder)
    {
       if ((stub != null) && (binder != stub.asBinder()))
        {
            TransferLogger.warn("WearableLSConn", "Duplicate service for " + this);
        }
        stub = EventListener.Stub.asInterface(binder);
    }

    public void enqueue(WearableEvent task)
    {
        synchronized (pendingTasks)
        {
            pendingTasks.add(task);
        }
    }

    public final String getClientName()
    {
        return clientKey.packageName;
    }

   public boolean bind(Context context)
    {
        // On success the package record's connected flag is set to false; a failed bind leaves it
        // as is.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (bound) {
            connection.setConnected(false);
        }
        return bound;
    }

    /**
     * If unbindService throws IllegalArgumentException, the error is logged. The stub is cleared
     * whether or not a binding was held.
     */
    public void unbind(Context context)
    {
        if (bound)
        {
            try
            {
                context.unbindService(this);
            }
            catch (IllegalArgumentException e)
            {
                TransferLogger.error("WearableLSConn", "fail to unbind", e);
            }
            bound = false;
        }
        stub = null;
    }

    public boolean isBound()
    {
        return bound;
    }

    public EventListener getStub()
    {
        return stub;
    }

    public void clearStub()
    {
        stub = null;
    }

    public WearableEvent peekTask()
    {
        synchronized (pendingTasks)
        {
            return pendingTasks.peek();
        }
    }

    /**
     * Unlike peekTask, which returns null on an empty queue, this throws NoSuchElementException,
     * so callers should peek first.
     */
    public WearableEvent takeTask()
    {
        synchronized (pendingTasks)
        {
            return pendingTasks.remove();
        }
    }

    public void clearTasks()
    {
        synchronized (pendingTasks)
        {
            pendingTasks.clear();
        }
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder)
    {
        TransferLogger.debug("WearableLSConn", "connected - " + clientKey.packageName);

        // the binder travels to the dispatcher inside the message data
        Message message = ConnectionHandler.messageFor(dispatcher, this, 2);
        message.getData().putBinder("binder", binder);
        message.sendToTarget();
    }

    @Override
    public void onServiceDisconnected(ComponentName component)
    {
        TransferLogger.debug("WearableLSConn", "disconnected - " + clientKey.packageName);

        ConnectionHandler.messageFor(dispatcher, this, 3).sendToTarget();
    }

    @Override
    public String toString()
    {
        return "WearableLSConn[" + clientKey.packageName + ": size=" + pendingTasks.size() + "]";
    }
}
