package speech.sdk;

import android.location.Location;

/**
 * Hears the location updates requested through {@link LocationApi}.
 */
public interface LocationCallback {
    void onLocationChanged(Location location);
}
