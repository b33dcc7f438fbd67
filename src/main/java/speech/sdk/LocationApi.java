package speech.sdk;

import android.location.Location;
import android.os.Looper;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * The location API of a client that added {@link #API}: the last location, and updates to a
 * callback on a looper.
 */
public interface LocationApi {
    Api API = LocationServices.API;

    Location getLastLocation(TorsazoApiClient client);

    PendingResult<Status> requestLocationUpdates(TorsazoApiClient client, LocationRequestData request,
            LocationCallback callback, Looper looper);

    PendingResult<Status> removeLocationUpdates(TorsazoApiClient client, LocationCallback callback);
}
