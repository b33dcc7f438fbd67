/*
 * Connects to the location service through a broker and forwards location requests to it. The base
 * client binds with the action and descriptor given here, asks the broker for the service in
 * connect, and wraps the returned binder with createServiceInterface. The location calls cast that
 * interface back through location(), so they need a live connection. Each callback that asks for
 * updates gets one listener binder, kept in a map shared by the request and remove calls. Status
 * replies from the service reach the caller's task through a small binder built by statusOf.
 */
package speech.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.location.internal.LocationRequestInternal;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's connection to the location service, reached through the service's broker. It
 * keeps one listener binder for each callback that asked for updates.
 */
public class ClientResult extends BaseServiceClient {
    /**
     * Guarded by its own lock; an entry lives from the first request for a callback until that
     * callback is removed.
     */
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public ClientResult(Context context, Looper looper,
            TorsazoApiClient.ConnectionCallbacks connectionCallbacks,
            TorsazoApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, connectionCallbacks, connectionFailedListener, new String[0]);
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return LocationService2.Stub.asInterface(binder);
    }

    @Override
    protected void connect(MmsServiceBroker2 broker, Callback callback) throws RemoteException {
        broker.brokerLocationService(callback, 0, getContext().getPackageName());
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.torsazo.android.location.internal.ILocationService";
    }

    @Override
    protected String getServiceAction() {
        return "com.torsazo.android.location.BIND";
    }

    private LocationService2 location() {
        return (LocationService2) getService();
    }

    public Location getLastLocation() throws RemoteException {
        return location().getLastLocation();
    }

    public void requestLocationUpdates(ClientResultTask task, LocationRequestInternal request,
            final LocationCallback callback, Looper looper) throws RemoteException {
        // Updates are posted to this looper's thread, or to the main thread when looper is null.
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        LocationListener listener = new LocationListener.Stub() {
            @Override
            public void onLocationChanged(final Location location) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLocationChanged(location);
                    }
                });
            }
        };
        // A repeated request for the same callback reuses the first listener, so the service keeps
        // one binder per callback and updates stay on the first call's looper.
        synchronized (listeners) {
            LocationListener existing = listeners.get(callback);
            if (existing != null) {
                listener = existing;
            } else {
                listeners.put(callback, listener);
            }
        }
        location().requestLocationCallback(statusOf(task), request, listener);
    }

    public void removeLocationUpdates(ClientResultTask task, LocationCallback callback) throws RemoteException {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        // A callback that was never registered, or was already removed, fails the task with status
        // 4002 without calling the service.
        if (listener == null) {
            task.setResult(new Status(4002));
            return;
        }
        location().removeLocationCallback(statusOf(task), listener);
    }

    private static LocationCallback2 statusOf(final ClientResultTask task) {
        return new LocationCallback2.Stub() {
            @Override
            public void onStatusChanged(Status status) {
                task.setResult(status);
            }
        };
    }
}
