/*
 * Defines a one-method Binder interface that carries a Status back to a caller, possibly in
 * another process. Proxy packs onStatusChanged into transaction code 1 as the interface token, a
 * presence flag (1 for a Status, 0 for null) and the parcelled Status. Stub.onTransact checks the
 * token and unpacks the same layout before calling the real onStatusChanged. asInterface hands
 * back the local object when the binder lives in this process and a Proxy otherwise.
 */
package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

public interface LocationCallback2 extends IInterface {


    void onStatusChanged(Status status) throws RemoteException;

    public static abstract class Stub extends Binder implements LocationCallback2 {
        public Stub() {
            // Attaching the descriptor makes queryLocalInterface on this binder return this
            // object, which is how asInterface skips the Proxy for a caller in the same process.
            attachInterface(this, "com.torsazo.android.location.internal.ILocationCallback");
        }

        public static LocationCallback2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.torsazo.android.location.internal.ILocationCallback");
            // A null binder yields null; a binder whose local interface is missing or of another
            // type is wrapped in a Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof LocationCallback2)) ? new LocationCallback2.Stub.Proxy(iBinder) : (LocationCallback2) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.torsazo.android.location.internal.ILocationCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationCallback");
                    // Reads the flag Proxy writes before the Status: any nonzero value means a
                    // parcelled Status follows, and zero delivers null.
                    onStatusChanged(data.readInt() != 0 ? Status.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static class Proxy implements LocationCallback2 {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStatusChanged(Status status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationCallback");
                    if (status != null) {
                        _data.writeInt(1);
                        status.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(1, _data, _reply, 0);
                    // With flags 0 the call waits for the other side, and readException rethrows
                    // an exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
