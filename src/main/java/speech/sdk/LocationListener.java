/*
 * Defines a one-method Binder interface that delivers a Location to a listener that may sit in
 * another process. onLocationChanged goes out as transaction code 1: Proxy writes the interface
 * token, 1 or 0 for present or null, then the parcelled Location, and Stub.onTransact reads them
 * back in that order. LocationServiceStub keeps such binders and calls them through asInterface.
 */
package speech.sdk;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LocationListener extends IInterface {
    void onLocationChanged(Location location) throws RemoteException;

    public static abstract class Stub extends Binder implements LocationListener {
        public Stub() {
            // With the descriptor attached, a same-process caller of asInterface gets this Stub
            // directly and no parcel is built.
            attachInterface(this, "com.torsazo.android.location.internal.ILocationListener");
        }

        public static LocationListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.torsazo.android.location.internal.ILocationListener");
            // A missing binder gives null; otherwise the local object is used only when it
            // implements LocationListener, else a Proxy wraps the binder.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof LocationListener)) ? new LocationListener.Stub.Proxy(iBinder) : (LocationListener) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.torsazo.android.location.internal.ILocationListener");
                    return true;
                case 1:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationListener");
                    // A zero flag delivers a null Location to onLocationChanged.
                    onLocationChanged(data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null);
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

        static class Proxy implements LocationListener {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onLocationChanged(Location location) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationListener");
                    if (location != null) {
                        _data.writeInt(1);
                        location.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With flags 0, transact waits for the other side to finish onLocationChanged,
                    // so a slow listener holds up the caller.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels even when the remote call fails.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
