/*
 * Connects the client to the wearable service: the broker is asked for the wearable service on
 * behalf of this app's package, and the binder it returns is exposed as an IWearableService
 * through getRegistry. Listener calls wrap each app listener in a ListenerAdapter that is kept in
 * a map. That way a later removal finds the same adapter and can release it before telling the
 * registry.
 */
package speech.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.internal.AddListenerRequest;
import com.torsazo.android.wearable.internal.RemoveListenerRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's connection to the wearable service, reached through the service's broker. It
 * keeps one listener binder for each listener the app adds.
 */
public class NodeApiService extends BaseServiceClient {
    private final Looper looper;
    /**
     * Listeners are matched by equals and hashCode, and each one maps to a single adapter, so
     * adding the same listener twice reuses the same adapter.
     */
    private final Map<Object, ListenerAdapter> listeners = new HashMap<>();

    public NodeApiService(Context context, Looper looper,
            TorsazoApiClient.ConnectionCallbacks connectionCallbacks,
            TorsazoApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, connectionCallbacks, connectionFailedListener, new String[0]);
        this.looper = looper;
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return binder.queryLocalInterface(getServiceDescriptor());
    }

    @Override
    protected void connect(MmsServiceBroker2 broker, Callback callback) throws RemoteException {
        // The service is requested with version 0 and this app's own package name.
        broker.brokerWearableService(callback, 0, getContext().getPackageName());
    }

    @Override
    protected String getServiceDescriptor() {
        return IWearableService.DESCRIPTOR;
    }

    @Override
    protected String getServiceAction() {
        return "com.torsazo.android.wearable.BIND";
    }

    public IWearableService getRegistry() {
        return (IWearableService) getService();
    }

    public void addListener(WearableCallback callback, Object listener, IntentFilter[] filters) {
        ListenerAdapter adapter;
        // The map is guarded because listeners may be added and removed from different threads.
        // The remote call is made outside the lock.
        synchronized (listeners) {
            adapter = listeners.get(listener);
            if (adapter == null) {
                adapter = new ListenerAdapter(listener, looper);
                listeners.put(listener, adapter);
            }
        }
        // The add request is sent even when the adapter already existed.
        getRegistry().addListener(callback, new AddListenerRequest(adapter, filters));
    }

    public void removeListener(WearableCallback callback, Object listener) {
        ListenerAdapter adapter;
        synchronized (listeners) {
            adapter = listeners.remove(listener);
        }
        if (adapter == null) {
            // Removing a listener that was never added answers with status 4002, and the registry
            // is not called.
            callback.onStatus(new Status(4002));
            return;
        }
        // The adapter is released before the registry is asked to drop it.
        adapter.release();
        getRegistry().removeListener(callback, new RemoveListenerRequest(adapter));
    }
}
