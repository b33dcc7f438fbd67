/*
 * LocationCallback2 stub whose onStatusChanged always throws UnsupportedOperationException, so
 * every status delivered to it fails.
 */
package speech.sdk;

import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

public class UnsupportedResultCallback extends LocationCallback2.Stub {
    @Override
    public void onStatusChanged(Status status) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
