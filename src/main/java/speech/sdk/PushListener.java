/*
 * Binder interface that delivers a push message string across processes, built the same way as
 * PushCallback. Stub unpacks transaction 1 into a String and calls onPushMessage. Proxy writes the
 * interface token and the string, then waits for the reply. asInterface returns the local object
 * or wraps a remote binder in a Proxy.
 */
package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushListener extends IInterface {
  public void onPushMessage(String message) throws RemoteException;

  public static abstract class Stub extends Binder implements PushListener {
    private static final java.lang.String DESCRIPTOR = "com.torsazo.android.push.internal.IPushListener";

    static final int TRANSACTION_onPushMessage = 1;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static PushListener asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // Same-process binders resolve to the Stub directly, so calls skip parcelling.
      IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
      if (((iface != null) && (iface instanceof PushListener))) {
        return ((PushListener) iface);
      }
      return new Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
      case INTERFACE_TRANSACTION: {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      case TRANSACTION_onPushMessage: {
        data.enforceInterface(DESCRIPTOR);
        // Read in the same position Proxy.onPushMessage writes it, just after the interface token;
        // a null string arrives as null.
        String data0 = data.readString();
        onPushMessage(data0);
        reply.writeNoException();
        return true;
      }
      }
      return super.onTransact(code, data, reply, flags);
    }

    static class Proxy implements PushListener {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onPushMessage(String data0) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(data0);
          this.remote.transact(Stub.TRANSACTION_onPushMessage, data, reply, 0);
          // Rethrows an exception raised by the receiving onPushMessage, such as the
          // SecurityException from PushListenerService.checkCaller.
          reply.readException();

        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
