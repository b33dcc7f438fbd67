/*
 * Checks that the named package is the caller, then returns through the callback one stub, shared
 * by every bind carrying that package's app key.
 */
package speech.sdk;

import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.location.LocationService;

import java.lang.ref.WeakReference;

/**
 * Hands each client package its location service stub (one per package, kept while alive).
 */
public class LocationServiceBroker extends MmsServiceBroker {
    private final LocationService service;

    public LocationServiceBroker(LocationService service) {
        this.service = service;
    }

    @Override
    public void brokerLocationService(BrokerCallback callback, int version, String packageName)
            throws RemoteException {
        // An empty name, a name that fails isCallingPackage, or one the package manager cannot
        // find gets code 8 and no stub.
        if (TextUtils.isEmpty(packageName) || !isCallingPackage(service, packageName)) {
            callback.onPostInit(8, null, null);
            return;
        }
        AppKey key;
        try {
            key = SignatureDigests.getAppKey(service, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onPostInit(8, null, null);
            return;
        }
        // Locking the shared map makes concurrent binds from one app see the same stub. The weak
        // reference lets an unused stub be collected, after which the next bind makes a new one.
        synchronized (LocationService.getCallbacks()) {
            WeakReference<LocationServiceStub> reference = LocationService.getCallbacks().get(key);
            LocationServiceStub stub = reference != null ? reference.get() : null;
            if (stub == null) {
                stub = new LocationServiceStub(service, packageName);
                LocationService.getCallbacks().put(key, new WeakReference<>(stub));
            }
            callback.onPostInit(0, stub, null);
        }
    }
}
