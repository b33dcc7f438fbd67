package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the wearable, location, search and push services return from onBind: the client names
 * the service it wants and its package, and gets the service binder through the callback.
 */
public interface MmsServiceBroker2 extends IInterface {
    void brokerWearableService(BrokerCallback callback, int version, String packageName) throws RemoteException;

    void brokerLocationService(BrokerCallback callback, int version, String packageName) throws RemoteException;

    void brokerSearchService(BrokerCallback callback, int version, String packageName) throws RemoteException;

    void brokerPushService(BrokerCallback callback, int version, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements MmsServiceBroker2 {
        private static final String DESCRIPTOR = "com.torsazo.android.common.internal.IMmsServiceBroker";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MmsServiceBroker2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            return iface instanceof MmsServiceBroker2 ? (MmsServiceBroker2) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
