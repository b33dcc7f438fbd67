package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binds the service that answers getServiceIntent and holds its interface. The connection comes
 * on the main thread, so waitForConnected is for worker threads.
 */
public abstract class ServiceClient<T extends IInterface> {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private static final long CONNECT_TIMEOUT_MS = 10000;

    private final Context context;
    private final String name;
    private final Object lock = new Object();
    private int state = STATE_IDLE;
    private T service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            synchronized (lock) {
                service = asInterface(binder);
                state = STATE_CONNECTED;
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // The binding stays, so the system connects again when the service restarts.
            synchronized (lock) {
                service = null;
                state = STATE_DISCONNECTED;
            }
        }
    };

    protected ServiceClient(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
    }

    public abstract Intent getServiceIntent();

    protected abstract T asInterface(IBinder binder);

    public boolean isServiceExist() {
        return resolveServiceIntent() != null;
    }

    public int getConnectState() {
        synchronized (lock) {
            return state;
        }
    }

    /** Null until connected. */
    public T getService() {
        synchronized (lock) {
            return service;
        }
    }

    /**
     * Binds the service on the first call, then waits up to 10 s for the connection.
     */
    public void waitForConnected() {
        synchronized (lock) {
            if (state == STATE_IDLE) {
                Intent intent = resolveServiceIntent();
                if (intent == null || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    Logger.warn(name, "Can't bind service for %s", getServiceIntent());
                    return;
                }
                state = STATE_CONNECTING;
            }
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            long left;
            while (state != STATE_CONNECTED && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The service intent made explicit, as bindService needs; null when no service answers it. */
    private Intent resolveServiceIntent() {
        Intent intent = getServiceIntent();
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
}
