/*
 * Connects one Api in two steps: connect binds the service named by getServiceAction inside this
 * app, the subclass's connect(broker, callback) asks the bound broker for the real service, and
 * the broker's answer comes back through Callback to onPostInit. onPostInit posts to the handler,
 * so state changes and connectionCallbacks or connectionFailedListener run on the given looper.
 * The state moves from DISCONNECTED to CONNECTING to CONNECTED; getService works only once
 * connected, and disconnect returns to DISCONNECTED from any state.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * The connection of one Api to its service: binds the service action in this package, asks the
 * broker the service returns for the service binder, and reports to the client's callbacks on
 * its looper.
 */
public abstract class BaseServiceClient implements Api.Connection {
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final Handler handler;
    private final TorsazoApiClient.ConnectionCallbacks connectionCallbacks;
    private final TorsazoApiClient.OnConnectionFailedListener connectionFailedListener;
    private final String[] scopes;
    /**
     * Volatile because it is written and read from the caller's thread, the main thread of the
     * ServiceConnection callbacks and the handler's looper.
     */
    private volatile IInterface service;
    private volatile int state = DISCONNECTED;
    private ServiceConnection serviceConnection;

    protected BaseServiceClient(Context context, Looper looper,
            TorsazoApiClient.ConnectionCallbacks connectionCallbacks,
            TorsazoApiClient.OnConnectionFailedListener connectionFailedListener, String[] scopes) {
        this.context = context;
        this.handler = new Handler(looper);
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
        this.scopes = scopes;
    }

    protected abstract IInterface createServiceInterface(IBinder binder);

    /**
     * Asks the broker for this client's service; the answer comes to the callback.
     */
    protected abstract void connect(MmsServiceBroker2 broker, Callback callback) throws RemoteException;

    protected abstract String getServiceDescriptor();

    protected abstract String getServiceAction();

    public Context getContext() {
        return context;
    }

    public String[] getScopes() {
        return scopes;
    }

    /**
     * Throws IllegalStateException rather than returning null, so callers check isConnected first
     * or catch it.
     */
    public IInterface getService() {
        IInterface current = service;
        if (current == null) {
            throw new IllegalStateException("Not connected to " + getServiceDescriptor());
        }
        return current;
    }

    @Override
    public void connect() {
        // Only a disconnected client starts a bind; calls while connecting or connected are
        // ignored.
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                MmsServiceBroker2 broker = MmsServiceBroker2.Stub.asInterface(binder);
                try {
                    // A binder that yields no broker is treated like a failed remote call.
                    if (broker == null) {
                        throw new RemoteException("No broker from " + name);
                    }
                    connect(broker, new Callback());
                } catch (RemoteException | RuntimeException e) {
                    Logger.e("BaseServiceClient", "broker call failed for " + getServiceAction(), e);
                    // Any failure of the broker call ends in onPostInit with status 8 and no
                    // binder, which fails the connection on the looper.
                    onPostInit(8, null, null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                // Back to CONNECTING, not DISCONNECTED: the binding is kept, so when the system
                // brings the service back onServiceConnected runs again and asks the broker anew,
                // while connect() stays a no-op.
                state = CONNECTING;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionCallbacks.onConnectionSuspended(1);
                    }
                });
            }
        };
        // setPackage limits the bind to a service of this app.
        Intent intent = new Intent(getServiceAction()).setPackage(context.getPackageName());
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Logger.w("BaseServiceClient", "unable to bind " + getServiceAction());
            // A failed bind can still leave the connection registered, so it is unbound before
            // being dropped; the failure is then reported as status 1.
            context.unbindService(serviceConnection);
            serviceConnection = null;
            onPostInit(1, null, null);
        }
    }

    @Override
    public void disconnect() {
        // State goes first, so an answer still queued in onPostInit finds DISCONNECTED and is
        // dropped.
        state = DISCONNECTED;
        service = null;
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger.w("BaseServiceClient", "not bound: " + getServiceAction());
            }
            serviceConnection = null;
        }
    }

    @Override
    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    /**
     * The broker's answer: status 0 with the service binder connects, any other status fails.
     */
    protected void onPostInit(final int statusCode, final IBinder binder, final Bundle bundle) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops answers that arrive after disconnect.
                if (state == DISCONNECTED) {
                    return;
                }
                // Status 0 without a binder also fails, and is reported as a ConnectionResult with
                // status 0.
                if (statusCode == 0 && binder != null) {
                    service = createServiceInterface(binder);
                    state = CONNECTED;
                    connectionCallbacks.onConnected(bundle);
                } else {
                    // Disconnect runs before the listener is told, so the binding is already
                    // released and a connect() from the listener starts afresh.
                    disconnect();
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(statusCode));
                }
            }
        });
    }

    /**
     * The binder object handed to the broker; its calls arrive on a binder thread and only forward
     * to onPostInit, which moves them onto the looper.
     */
    public class Callback extends BrokerCallback.Stub {
        @Override
        public void onPostInit(int statusCode, IBinder binder, Bundle bundle) {
            BaseServiceClient.this.onPostInit(statusCode, binder, bundle);
        }
    }
}
