/*
 * Binder interface for a location service with six calls. Stub is the receiving side: onTransact
 * checks the interface token, unmarshals the arguments for transaction codes 1 to 6 and calls the
 * matching abstract method, then writes the reply. LocationServiceProxy is the calling side: each
 * method writes the token and arguments into a Parcel, transacts with the same code and reads the
 * reply back. asInterface chooses between the local Stub and a proxy. The field order and the null
 * flags written by each proxy method must match exactly what the stub case with the same code
 * reads.
 */
package speech.sdk;

import android.app.PendingIntent;
import android.location.Address;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.location.internal.LocationRequestInternal;

public interface LocationService2 extends IInterface {
    /**
     * Implementations extend this class and supply the six methods. attachInterface registers the
     * descriptor, so queryLocalInterface on this binder returns the stub itself.
     */
    public static abstract class Stub extends Binder implements LocationService2 {
        public Stub() {
            attachInterface(this, "com.torsazo.android.location.internal.ILocationService");
        }

        /**
         * Null gives null. A binder from the same process that carries this descriptor is returned
         * directly, so calls skip parceling. Any other binder is wrapped in a proxy that marshals
         * every call.
         */
        public static LocationService2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.torsazo.android.location.internal.ILocationService");
            if (localInterface != null && (localInterface instanceof LocationService2)) {
                return (LocationService2) localInterface;
            }
            return new LocationServiceProxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by several cases and left null whenever the incoming presence flag is 0.
            PendingIntent pendingIntent = null;
            LocationRequestInternal locationRequestInternal = null;
            Address address = null;
            switch (code) {
                case 1:
                    // Rejects a Parcel whose leading interface token differs from this descriptor;
                    // the proxy writes that token first.
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationService");
                    Location lastLocation = getLastLocation();
                    reply.writeNoException();
                    // The int flag tells the caller whether a Location follows. For example, a
                    // null result writes only 0, and the proxy then returns null without reading
                    // further.
                    if (lastLocation != null) {
                        reply.writeInt(1);
                        lastLocation.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 2:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationService");
                    // Reads the fields in the proxy's write order: the callback binder, then the
                    // flag and request, then the flag and PendingIntent.
                    LocationCallback2 updatesCallback = LocationCallback2.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        locationRequestInternal = LocationRequestInternal.CREATOR.createFromParcel(data);
                    }
                    if (data.readInt() != 0) {
                        pendingIntent = PendingIntent.CREATOR.createFromParcel(data);
                    }
                    requestLocationUpdates(updatesCallback, locationRequestInternal, pendingIntent);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationService");
                    LocationCallback2 listenerCallback = LocationCallback2.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        locationRequestInternal = LocationRequestInternal.CREATOR.createFromParcel(data);
                    }
                    // The listener binder is read last, after the optional request, matching the
                    // order used in requestLocationCallback.
                    requestLocationCallback(listenerCallback, locationRequestInternal, LocationListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationService");
                    LocationCallback2 removeCallback = LocationCallback2.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        pendingIntent = PendingIntent.CREATOR.createFromParcel(data);
                    }
                    removeLocationUpdates(removeCallback, pendingIntent);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationService");
                    // Java evaluates arguments left to right, so the first binder read goes to the
                    // callback and the second to the listener, as removeLocationCallback writes
                    // them.
                    removeLocationCallback(LocationCallback2.Stub.asInterface(data.readStrongBinder()), LocationListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.torsazo.android.location.internal.ILocationService");
                    LocationCallback2 addressCallback = LocationCallback2.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        address = Address.CREATOR.createFromParcel(data);
                    }
                    reportAddress(addressCallback, address);
                    reply.writeNoException();
                    return true;
                // Interface transaction: reply with the descriptor
                case 1598968902:
                    reply.writeString("com.torsazo.android.location.internal.ILocationService");
                    return true;
                default:
                    // Lets Binder handle codes this interface does not define.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Marshals each call for a binder in another process. asBinder returns the remote binder,
         * so the proxy can be passed on as a callback target.
         */
        static class LocationServiceProxy implements LocationService2 {
            private IBinder remote;

            LocationServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Location getLastLocation() throws RemoteException {
                Location location = null;
                // Parcels come from a shared pool. Recycling them in finally returns them even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationService");
                    // Flags 0 makes this a blocking two-way call: the thread waits until the stub
                    // has written its reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the stub recorded. After writeNoException it returns,
                    // and the reply data follows.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        location = Location.CREATOR.createFromParcel(reply);
                    }
                    return location;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestLocationUpdates(LocationCallback2 locationCallback2, LocationRequestInternal locationRequestInternal, PendingIntent pendingIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationService");
                    // A null callback is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    data.writeStrongBinder(locationCallback2 != null ? locationCallback2.asBinder() : null);
                    // Each nullable argument is preceded by a presence flag. For example, a null
                    // request with a non-null intent writes token, binder, 0, 1, then the intent's
                    // fields.
                    if (locationRequestInternal != null) {
                        data.writeInt(1);
                        locationRequestInternal.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (pendingIntent != null) {
                        data.writeInt(1);
                        pendingIntent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestLocationCallback(LocationCallback2 locationCallback2, LocationRequestInternal locationRequestInternal, LocationListener locationListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationService");
                    data.writeStrongBinder(locationCallback2 != null ? locationCallback2.asBinder() : null);
                    if (locationRequestInternal != null) {
                        data.writeInt(1);
                        locationRequestInternal.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null listener is sent as a null binder, as in removeLocationCallback.
                    IBinder iBinder = null;
                    if (locationListener != null) {
                        iBinder = locationListener.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeLocationUpdates(LocationCallback2 locationCallback2, PendingIntent pendingIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationService");
                    data.writeStrongBinder(locationCallback2 != null ? locationCallback2.asBinder() : null);
                    if (pendingIntent != null) {
                        data.writeInt(1);
                        pendingIntent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeLocationCallback(LocationCallback2 locationCallback2, LocationListener locationListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationService");
                    data.writeStrongBinder(locationCallback2 != null ? locationCallback2.asBinder() : null);
                    data.writeStrongBinder(locationListener != null ? locationListener.asBinder() : null);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportAddress(LocationCallback2 locationCallback2, Address address) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.android.location.internal.ILocationService");
                    data.writeStrongBinder(locationCallback2 != null ? locationCallback2.asBinder() : null);
                    if (address != null) {
                        data.writeInt(1);
                        address.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Transaction codes used by both sides: getLastLocation 1, requestLocationUpdates 2,
     * requestLocationCallback 3, removeLocationUpdates 4, removeLocationCallback 5, reportAddress
     * 6. Through the proxy, each call can throw RemoteException.
     */
    Location getLastLocation() throws RemoteException;

    void removeLocationCallback(LocationCallback2 locationCallback2, LocationListener locationListener) throws RemoteException;

    void removeLocationUpdates(LocationCallback2 locationCallback2, PendingIntent pendingIntent) throws RemoteException;

    void reportAddress(LocationCallback2 locationCallback2, Address address) throws RemoteException;

    void requestLocationCallback(LocationCallback2 locationCallback2, LocationRequestInternal locationRequestInternal, LocationListener locationListener) throws RemoteException;

    void requestLocationUpdates(LocationCallback2 locationCallback2, LocationRequestInternal locationRequestInternal, PendingIntent pendingIntent) throws RemoteException;
}
