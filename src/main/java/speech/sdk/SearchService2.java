/*
 * A Binder interface with one method, search, in the usual AIDL layout. Stub.asInterface returns
 * the local implementation when the binder lives in this process and otherwise wraps it in a
 * Proxy. The Proxy writes the interface token, the callback binder, a presence flag and the
 * parcelled request, then transacts and rethrows any remote exception. Stub.onTransact reads the
 * same fields in the same order and calls search, so both sides must keep this layout.
 */
package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.search.OneboxRequest;

public interface SearchService2 extends IInterface {
    public void search(OneboxCallback oneboxCallback, OneboxRequest oneboxRequest)
            throws RemoteException;

    public static abstract class Stub extends Binder implements SearchService2 {
        /**
         * The one code that Proxy and onTransact must agree on for search.
         */
        static final int TRANSACTION_search = IBinder.FIRST_CALL_TRANSACTION;

        static class Proxy implements SearchService2 {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void search(OneboxCallback callback, OneboxRequest request)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torsazo.android.search.internal.ISearchService");
                    // A null callback goes out as a null binder, which asInterface on the
                    // receiving side turns back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The 1/0 flag lets the receiver tell a null request from a parcelled one.
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call that waits for the reply parcel.
                    this.remote.transact(Stub.TRANSACTION_search, data, reply, 0);
                    // Rethrows any exception that the remote side recorded with its reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object inside the same
            // process.
            attachInterface(this, "com.torsazo.android.search.internal.ISearchService");
        }

        public static SearchService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.torsazo.android.search.internal.ISearchService");
            // A same-process caller gets the object itself with no parcelling, and a remote binder
            // gets a Proxy.
            return (iin == null || !(iin instanceof SearchService2))
                    ? new Proxy(obj) : (SearchService2) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with the same token that Proxy writes.
                    reply.writeString("com.torsazo.android.search.internal.ISearchService");
                    return true;
                case TRANSACTION_search:
                    OneboxRequest request;
                    // Rejects parcels whose interface token differs from this descriptor.
                    data.enforceInterface("com.torsazo.android.search.internal.ISearchService");
                    OneboxCallback callback = OneboxCallback.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        // Reads in exactly the order Proxy wrote: the callback binder, then the
                        // flag, then the request.
                        request = OneboxRequest.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }
                    search(callback, request);
                    // Pairs with readException in Proxy to signal success.
                    reply.writeNoException();
                    return true;
                default:
                    // Codes that are not handled here fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
