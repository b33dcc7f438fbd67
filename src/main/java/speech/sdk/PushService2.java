/*
 * Binder IPC contract for the push service: callers start and stop push, subscribe to topics, and
 * register or unregister PushListener instances, and each call carries a PushCallback for the
 * reply. Stub decodes incoming transactions into these methods, and Proxy encodes calls into
 * parcels sent to a remote binder. Each Proxy method writes its arguments in exactly the order the
 * matching Stub case reads them, and both use the same descriptor and transaction codes, so a
 * change must be made on both sides and on the remote peer.
 */
package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.push.internal.PushConfig;

public interface PushService2 extends IInterface {

    /******* push ********/
    void startPush(PushCallback callback, PushConfig config) throws RemoteException;

    void stopPush(PushCallback callback) throws RemoteException;

    /******* topic ********/
    void subscribeTopic(PushCallback callback, String topic) throws RemoteException;

    /******* push listener ********/
    void registerListener(PushCallback callback, PushListener listener)
            throws RemoteException;

    void unregisterListener(PushCallback callback, PushListener listener)
            throws RemoteException;

    public static abstract class Stub extends Binder implements PushService2 {
        private static final String DESCRIPTOR = "com.torsazo.android.push.internal.IPushService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in this order, from registerListener at +0 to
         * startPush at +4; the remote implementation must use the same numbering, so reordering
         * these lines changes which method a remote call reaches.
         */
        private static final int TRANSACTION_registerListener = Binder.FIRST_CALL_TRANSACTION + 0;
        private static final int TRANSACTION_unregisterListener = Binder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_subscribeTopic = Binder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_stopPush = Binder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_startPush = Binder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements PushService2, and a Proxy that forwards over IPC otherwise.
         */
        public static PushService2 asInterface(
                IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return iface != null
                        && iface instanceof PushService2 ? (PushService2) iface
                        : new Stub.Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                // Answers the standard interface query with this descriptor so a client can check
                // which interface the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerListener: {
                    // Rejects the call when the parcel's interface token differs from DESCRIPTOR;
                    // the callback binder and then the listener binder are read in the order
                    // Proxy.registerListener wrote them, and each is wrapped by its own
                    // asInterface.
                    data.enforceInterface(DESCRIPTOR);

                    this.registerListener(
                            PushCallback.Stub.asInterface(data
                                    .readStrongBinder()),
                            PushListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterListener: {
                    data.enforceInterface(DESCRIPTOR);

                    this.unregisterListener(
                            PushCallback.Stub.asInterface(data
                                    .readStrongBinder()),
                            PushListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_subscribeTopic: {
                    data.enforceInterface(DESCRIPTOR);

                    // Reads the callback binder and then the topic string, matching the write
                    // order in Proxy.subscribeTopic.
                    this.subscribeTopic(
                            PushCallback.Stub.asInterface(data
                                    .readStrongBinder()),
                            data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stopPush: {
                    data.enforceInterface(DESCRIPTOR);

                    this.stopPush(
                            PushCallback.Stub.asInterface(data
                                    .readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_startPush: {
                    data.enforceInterface(DESCRIPTOR);

                    // The callback binder precedes the config in the parcel.
                    PushCallback callback = PushCallback.Stub.asInterface(data
                            .readStrongBinder());
                    PushConfig pushconfig = null;
                    // A 0 flag means the caller passed a null config, so startPush receives null;
                    // otherwise a PushConfig is unparceled from the rest of the data.
                    if (0 != data.readInt()) {
                        pushconfig = PushConfig.CREATOR.createFromParcel(data);
                    }

                    this.startPush(
                            callback,
                            pushconfig);
                    // Marks the reply as free of exceptions, so Proxy's readException returns
                    // normally; an exception thrown by the implementation propagates out of
                    // onTransact instead.
                    reply.writeNoException();
                    return true;
                }
            }

            // Codes not handled above go to Binder's default handling, which covers system
            // transactions and reports any other code as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static class Proxy implements PushService2 {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerListener(
                    PushCallback callback,
                    PushListener listener)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // A null callback or listener is sent as a null binder, which asInterface on
                    // the Stub side turns back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);

                    this.remote.transact(
                            TRANSACTION_registerListener,
                            data, reply, 0);

                    // Rethrows here any exception the remote side recorded in the reply; the
                    // finally block recycles both parcels whether or not transact or readException
                    // throws.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(
                    PushCallback callback,
                    PushListener listener)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);

                    this.remote.transact(
                            TRANSACTION_unregisterListener,
                            data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void subscribeTopic(
                    PushCallback callback,
                    String topic)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The topic follows the callback binder, the order in which Stub's
                    // subscribeTopic case reads them.
                    data.writeString(topic);

                    this.remote.transact(
                            TRANSACTION_subscribeTopic,
                            data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopPush(
                    PushCallback callback)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    this.remote.transact(
                            TRANSACTION_stopPush,
                            data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startPush(
                    PushCallback callback,
                    PushConfig config)
                    throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    // Presence flag for the config: 1 followed by the parceled config, or 0 for
                    // null, matching the check in Stub's startPush case.
                    if (null != config) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flags 0 makes this a blocking two-way call, so the reply is filled in by the
                    // time transact returns and readException runs.
                    this.remote.transact(
                            TRANSACTION_startPush,
                            data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
