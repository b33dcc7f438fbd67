/*
 * Defines a one-call binder protocol, in the standard Android AIDL form, for sending an event name
 * and a JSON string to the log service. Stub is the receiving side: it unpacks incoming
 * transactions and calls track. Proxy is the sending side: it packs the two strings into a Parcel
 * and makes a blocking transaction. asInterface chooses between the in-process stub and a Proxy.
 */
package com.torsazo.log.ipc;

import android.os.IInterface;

public interface ILogService extends IInterface {
    void track(java.lang.String event, java.lang.String json) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements com.torsazo.log.ipc.ILogService {
        /**
         * The proxy writes this as the interface token and the stub checks it, so both sides must
         * use the same string or enforceInterface rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.torsazo.log.ipc.ILogService";
        /**
         * Shared transaction code so that Proxy and onTransact agree on which call is being made.
         */
        static final int TRANSACTION_track = (android.os.IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when
            // client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.torsazo.log.ipc.ILogService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process binder returns the stub itself, so track becomes a direct Java call
            // with no parceling.
            if (((iin != null) && (iin instanceof com.torsazo.log.ipc.ILogService))) {
                return ((com.torsazo.log.ipc.ILogService) iin);
            }
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_track: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Reads event, then json, in the order Proxy writes them; changing one order
                    // without the other swaps the fields.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.track(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements com.torsazo.log.ipc.ILogService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void track(java.lang.String event, java.lang.String json) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    _data.writeString(json);
                    // Flag 0 makes this a two-way call, so the caller waits until the service's
                    // track returns.
                    mRemote.transact(Stub.TRANSACTION_track, _data, _reply, 0);
                    // Rethrows on this side any exception the stub wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels come from a pool and are returned in finally, even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
