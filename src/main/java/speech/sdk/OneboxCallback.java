/*
 * Binder IPC contract for delivering one onebox search response. Stub is the receiving side, which
 * unpacks a transaction into onResult, and Proxy is the sending side, which packs the response
 * into a parcel. Both sides use the same descriptor string and transaction code, so they must
 * change together. asInterface returns the local object when caller and callee share a process and
 * a Proxy otherwise.
 */
package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.search.internal.OneboxSearchResponse;

public interface OneboxCallback extends IInterface {

    void onResult(OneboxSearchResponse oneboxSearchResponse) throws RemoteException;

    public static abstract class Stub extends Binder implements OneboxCallback {
        /**
         * Proxy writes this as the interface token and onTransact checks it, so both ends,
         * including the remote peer, must agree on this exact string or enforceInterface rejects
         * the call.
         */
        private static final String DESCRIPTOR = "com.torsazo.android.search.internal.ISearchCallback";

        static final int TRANSACTION_getSearchResult = Binder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static OneboxCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return iface != null
                        && iface instanceof OneboxCallback ? (OneboxCallback) iface
                        : new Stub.Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getSearchResult: {
                    data.enforceInterface(DESCRIPTOR);
                    OneboxSearchResponse searchResult = null;
                    // A leading int marks presence: 0 means the sender passed null, so onResult
                    // receives null; any other value means a parceled response follows.
                    if (0 != data.readInt()) {
                        searchResult = OneboxSearchResponse.CREATOR.createFromParcel(data);
                    }
                    this.onResult(searchResult);
                    reply.writeNoException();
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static class Proxy implements OneboxCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(OneboxSearchResponse response)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors the read in Stub.onTransact: write 1 followed by the parceled
                    // response, or 0 for null, so the receiver knows whether to unparcel.
                    if (null != response) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(
                            TRANSACTION_getSearchResult,
                            data, reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply;
                    // the finally block recycles both parcels even when transact or readException
                    // throws.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
