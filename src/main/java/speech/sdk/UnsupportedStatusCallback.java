/*
 * Default PushCallback whose onResult throws UnsupportedOperationException; subclasses override
 * onResult to handle the Status they expect.
 */
package speech.sdk;

import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

public class UnsupportedStatusCallback extends PushCallback.Stub {
    @Override
    public void onResult(Status status) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
