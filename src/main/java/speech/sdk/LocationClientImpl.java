/*
 * Implements LocationApi by handing the client one ClientResultTask per call through setResult.
 * Each task's execute casts the connection to ClientResult, the type the LocationServices builder
 * creates, and invokes the matching connection method. createFailedResult passes the failure
 * Status through unchanged. getLastLocation adds a latch so its caller waits for the task to run,
 * while the two update calls return their PendingResult straight away.
 */
package speech.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.RemoteException;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.location.internal.LocationRequestInternal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationClientImpl implements LocationApi {

    /**
     * Blocks the calling thread for up to 1000 ms. On timeout or interrupt it returns null.
     */
    @Override
    public Location getLastLocation(TorsazoApiClient client) {
        // Filled by copying the connection's location; if the connection returns null it stays a
        // blank GPS-provider Location, and that blank object is still returned once the latch
        // opens.
        final Location result = new Location(LocationManager.GPS_PROVIDER);
        // A single count, released by doExecute whether or not a location was found.
        final CountDownLatch latch = new CountDownLatch(1);
        client.setResult(new ClientResultTask() {
            protected Status toResult(Status status) {
                return status;
            }

            @Override
            protected void execute(Api.Connection client) throws RemoteException {
                // The cast holds for connections built by the LocationServices builder, which
                // creates ClientResult.
                doExecute((ClientResult) client);
            }

            protected void doExecute(ClientResult client) throws RemoteException {
                Location location = client.getLastLocation();
                if (location != null) {
                    result.set(location);
                }
                // If execute never reaches this point, nothing counts down and the wait below ends
                // by timeout with null.
                latch.countDown();
            }

            @Override
            protected Result createFailedResult(Status status) {
                return toResult(status);
            }
        });

        boolean done;
        try {
            // On timeout or interrupt null is returned, so a late callback cannot alter what the
            // caller holds. An interrupt keeps the thread's interrupt flag set.
            done = latch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            done = false;
        }
        if (!done) {
            return null;
        }
        return result;
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(TorsazoApiClient client, final LocationRequestData request, final LocationCallback callback, final Looper looper) {
        return client.setResult(new ClientResultTask() {
            protected Status toResult(Status status) {
                return status;
            }

            @Override
            protected void execute(Api.Connection client) throws RemoteException {
                doExecute((ClientResult) client);
            }

            protected void doExecute(ClientResult client) throws RemoteException {
                // Passes this task along with the request wrapped as LocationRequestInternal; the
                // callback and looper go through as given.
                client.requestLocationUpdates(this, new LocationRequestInternal(request), callback, looper);
            }

            @Override
            protected Result createFailedResult(Status status) {
                return toResult(status);
            }
        });
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(TorsazoApiClient client, final LocationCallback callback) {
        return client.setResult(new ClientResultTask(){

            protected Status toResult(Status status) {
                return status;
            }

            @Override
            protected void execute(Api.Connection client) throws RemoteException {
                doExecute((ClientResult) client);
            }

            protected void doExecute(ClientResult client) throws RemoteException {
                // Removal is keyed by the callback alone, with no request or looper.
                client.removeLocationUpdates(this, callback);
            }

            @Override
            protected Result createFailedResult(Status status) {
                return toResult(status);
            }
        });
    }
}
