/*
 * Merges the location requests of many callers into one system registration. Each start, stop,
 * updateRequest and unsubscribe rebuilds that registration from the current request map, and each
 * fix is converted once and fanned out to every listener. All map changes and rebuilds run under
 * the instance lock; delivery copies the listeners under that lock and calls them outside it.
 */
package speech.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.location.FusedLocationListener;
import com.torsazo.wear.location.FusedLocationRequest;
import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The process's one subscriber to the system location: while started and while any request is
 * held, it asks the system for updates at the shortest requested interval (GPS when a request
 * wants high accuracy, else the network) and hands each location, in Mars coordinates, to the
 * requests' listeners.
 */
public class LocationClient implements android.location.LocationListener {
    private static LocationClient instance;
    /**
     * Both maps use the key pid + "/" + id, so a second request with the same pid and id replaces
     * the first, its listener included. Removal also goes by this key.
     */
    private final Map<String, FusedLocationRequest> requests = new HashMap<>();
    private final Map<String, FusedLocationListener> listeners = new HashMap<>();
    /**
     * Null until start and again after stop. refresh does nothing while it is null, so requests
     * added before start are only stored, and start's refresh applies them.
     */
    private Context context;
    private Looper looper;
    private volatile FusedLocationInfo lastLocation;

    public static synchronized LocationClient getInstance() {
        if (instance == null) {
            instance = new LocationClient();
        }
        return instance;
    }

    public synchronized void start(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
        refresh();
    }

    /**
     * The maps are cleared and refresh runs while the context is still set, so the system
     * registration is removed before the context is dropped.
     */
    public synchronized void stop() {
        requests.clear();
        listeners.clear();
        refresh();
        context = null;
    }

    public synchronized void updateRequest(FusedLocationRequest request, FusedLocationListener listener) {
        String key = request.getPid() + "/" + request.getId();
        requests.put(key, request);
        listeners.put(key, listener);
        refresh();
    }

    public synchronized void unsubscribe(FusedLocationRequest request, FusedLocationListener listener) {
        String key = request.getPid() + "/" + request.getId();
        requests.remove(key);
        listeners.remove(key);
        refresh();
    }

    /** The last location handed on, or null before the first. */
    public FusedLocationInfo getLastLocation() {
        return lastLocation;
    }

    private void refresh() {
        if (context == null) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Removing first means a rebuild never leaves two registrations for this listener.
        manager.removeUpdates(this);
        if (requests.isEmpty()) {
            return;
        }
        // The shortest interval wins, and any priority of 100 selects GPS. For example, requests
        // of 300000 ms at 102 and 60000 ms at 100 give GPS every 60000 ms.
        long interval = Long.MAX_VALUE;
        boolean gps = false;
        for (FusedLocationRequest request : requests.values()) {
            interval = Math.min(interval, request.getInterval());
            gps |= request.getPriority() == 100;
        }
        try {
            manager.requestLocationUpdates(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                    interval, 0, this, looper);
        } catch (RuntimeException e) {
            Logger.w("LocationClient", "requestLocationUpdates failed", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        GeoPoint mars = GeoUtil.convertGPSToMarsGeo(new GeoPoint(location.getLatitude(), location.getLongitude()));
        FusedLocationInfo info = new FusedLocationInfo();
        info.setLatitude(mars.getLat());
        info.setLongitude(mars.getLng());
        info.setAltitude(location.getAltitude());
        info.setAccuracy(location.getAccuracy());
        info.setBearing(location.getBearing());
        info.setSpeed(location.getSpeed());
        info.setCreateTime(location.getTime());
        lastLocation = info;
        FusedLocationListener[] targets;
        // Copying the listeners lets one of them call updateRequest or unsubscribe during delivery
        // without holding the lock or disturbing the iteration.
        synchronized (this) {
            targets = listeners.values().toArray(new FusedLocationListener[0]);
        }
        for (FusedLocationListener listener : targets) {
            if (listener != null) {
                listener.onLocationChanged(info);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
