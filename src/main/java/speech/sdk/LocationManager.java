/*
 * Keeps one request in the shared LocationClient: network priority, every five minutes. Each fix
 * goes to a single geocoding thread, which applies GeoPoint2.applyOffset and looks up an address.
 * The finished SpeechLocation is then stored and handed to the listeners on the main thread.
 * refreshLocation feeds a cached system fix through the same path, or reports failure straight to
 * the listeners when there is none.
 */
package speech.sdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.location.FusedLocationListener;
import com.torsazo.wear.location.FusedLocationRequest;
import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The phone's location for the speech, search and log layers: one subscription to the shared
 * {@link LocationClient} (the system location, in Mars coordinates), kept as a SpeechLocation in
 * Baidu coordinates with the address the platform's Geocoder gives, and handed to the listeners.
 */
public class LocationManager implements FusedLocationListener {
    private static final String TAG = "LocationManager";
    private static LocationManager instance;

    /**
     * Copy-on-write, so the main thread can iterate while other threads add or remove listeners.
     */
    private final List<LocationListener2> listeners = new CopyOnWriteArrayList<>();
    private final FusedLocationRequest request = new FusedLocationRequest();
    /**
     * Starts as an empty SpeechLocation and is only ever replaced, never set to null, so the three
     * getters never return null.
     */
    private volatile SpeechLocation location = new SpeechLocation();
    // The Geocoder may wait on the network: it runs here, and the result goes back to the main
    // thread.
    private final Executor geocoding = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    private LocationManager() {
        request.setPid("speech");
        request.setId(TAG);
        // Network accuracy (not 100, which asks for GPS), every five minutes.
        request.setPriority(102);
        request.setInterval(5 * 60 * 1000);
    }

    public void init() {
        startLocationUpdates();
    }

    public LocationClient getLocationClient() {
        return LocationClient.getInstance();
    }

    public void startLocationUpdates() {
        // Passing the main looper makes LocationClient deliver its fixes on the main thread.
        // Calling start again re-registers with the current requests.
        getLocationClient().start(AppContext.get(), Looper.getMainLooper());
        getLocationClient().updateRequest(request, this);
    }

    public void pauseLocationUpdates() {
        // Removes only this request. The client stays started, and other callers' requests keep it
        // registered.
        getLocationClient().unsubscribe(request, this);
    }

    /**
     * Hands the system's last known fix on at once; with none known, the listeners hear that
     * locating failed.
     */
    public void refreshLocation() {
        android.location.LocationManager manager = (android.location.LocationManager)
                AppContext.get().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            // The network fix is tried first, and GPS only when it has none. Without permission,
            // both are skipped and the listeners hear onLocationFailed.
            last = manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            Logger2.w(TAG, "no location permission");
        }
        if (last != null) {
            // The fix goes through LocationClient, so it is converted to Mars coordinates and
            // reaches every client listener. This one is included, so the fix is geocoded like any
            // other.
            getLocationClient().onLocationChanged(last);
        } else {
            for (LocationListener2 listener : listeners) {
                listener.onLocationFailed();
            }
        }
    }

    /** Forgets the kept location: with updates paused it would only grow stale. */
    public void releaseLocation() {
        location = new SpeechLocation();
    }

    public SpeechLocation getLocation() {
        return location;
    }

    public SpeechLocation getLastLocation() {
        return location;
    }

    public SpeechLocation getCurrentLocation() {
        return location;
    }

    public void addLocationListener(LocationListener2 listener) {
        addListener(listener);
    }

    public void addListener(LocationListener2 listener) {
        // A listener added twice is kept, and notified, only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LocationListener2 listener) {
        listeners.remove(listener);
    }

    @Override
    public void onLocationChanged(final FusedLocationInfo info) {
        geocoding.execute(new Runnable() {
            @Override
            public void run() {
                final SpeechLocation next = new SpeechLocation();
                // The coordinates and label come from the offset point, while the Geocoder gets
                // the point converted back from Mars to GPS coordinates.
                GeoPoint2 detail = GeoPoint2.applyOffset(GeoPoint2.of(info.getLatitude(), info.getLongitude()));
                next.setDetail(detail);
                next.setLatitude(String.valueOf(detail.getLat()));
                next.setLongitude(String.valueOf(detail.getLng()));
                GeoPoint gps = GeoUtil.convertMarsGeoToGPS(new GeoPoint(info.getLatitude(), info.getLongitude()));
                try {
                    // At most one address is requested. A failure leaves country, province, city
                    // and label unset, and the location is still published.
                    List<Address> addresses = new Geocoder(AppContext.get(), Locale.getDefault())
                            .getFromLocation(gps.getLat(), gps.getLng(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        next.setCountry(address.getCountryName());
                        next.setProvince(address.getAdminArea());
                        next.setCity(address.getLocality());
                        // getMaxAddressLineIndex is -1 when the address has no lines, which gives
                        // an empty label.
                        detail.setLabel(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "");
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Logger2.w(TAG, "no address for the location: %s", e.getMessage());
                }
                // The single-thread executor keeps fixes in arrival order. Posting to the main
                // thread makes both the store and every listener call happen there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        location = next;
                        for (LocationListener2 listener : listeners) {
                            listener.onLocationChanged(next);
                        }
                    }
                });
            }
        });
    }
}
