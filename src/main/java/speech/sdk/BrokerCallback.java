package speech.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of a service broker: status 0 with the service binder, or an error status (8: bad
 * package) with none. The brokers answer under three names; all of them end in onPostInit.
 */
public interface BrokerCallback extends IInterface {
    void onPostInit(int statusCode, IBinder binder, Bundle bundle) throws RemoteException;

    default void onResult(int statusCode, IBinder binder, Bundle bundle) throws RemoteException {
        onPostInit(statusCode, binder, bundle);
    }

    default void onComplete(int statusCode, IBinder binder, Bundle bundle) throws RemoteException {
        onPostInit(statusCode, binder, bundle);
    }

    abstract class Stub extends Binder implements BrokerCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
