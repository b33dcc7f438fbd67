package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.torsazo.android.wearable.internal.DataHolder;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.android.wearable.internal.NodeHolder;

/**
 * The binder through which the wearable service delivers events to a listener: a listener
 * service of an app, or a listener added through the API.
 */
public interface EventListener extends IInterface {
    void onDataChanged(DataHolder dataHolder) throws RemoteException;

    void onMessageReceived(MessageEventHolder messageEvent) throws RemoteException;

    void onPeerConnected(NodeHolder node) throws RemoteException;

    void onPeerDisconnected(NodeHolder node) throws RemoteException;

    abstract class Stub extends Binder implements EventListener {
        private static final String DESCRIPTOR = "com.torsazo.android.wearable.internal.IWearableListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service and its listeners live in one process, so the binder is the listener itself.
         */
        public static EventListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            return iface instanceof EventListener ? (EventListener) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
