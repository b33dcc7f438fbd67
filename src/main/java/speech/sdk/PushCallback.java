/*
 * Binder interface that carries one result, onResult(Status), between processes. Stub is the
 * receiving side: it answers the descriptor query and unpacks transaction 1 into a Status for the
 * implementing class. Proxy is the sending side: it writes the interface token, a presence flag
 * and the parcelled Status, then waits in transact for the reply. asInterface returns the local
 * object for a same-process binder and a Proxy otherwise.
 */
package speech.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.common.api.Status;

public interface PushCallback extends IInterface {
  public abstract void onResult(Status status) throws RemoteException;

  public static abstract class Stub extends Binder implements PushCallback {
    private static final java.lang.String DESCRIPTOR = "com.torsazo.android.push.internal.IPushCallback";

    static final int TRANSACTION_onResult = 1;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.torsazo.android.push.internal.IPushCallback
     * interface, generating a proxy if needed.
     */
    public static PushCallback asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // Non-null only when this binder is a local object attached under the same descriptor, so
      // local calls skip parcelling.
      IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
      if (((iface != null) && (iface instanceof PushCallback))) {
        return ((PushCallback) iface);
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
      case TRANSACTION_onResult: {
        data.enforceInterface(DESCRIPTOR);
        Status status;
        // Null flag written by Proxy.onResult: a nonzero value means a Status follows, and zero
        // delivers null to onResult.
        if (0 != data.readInt()) {
          status = Status.CREATOR.createFromParcel(data);
        } else {
          status = null;
        }
        onResult(status);
        reply.writeNoException();
        return true;
      }
      }
      // Codes other than the two handled here go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    static class Proxy implements PushCallback {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public void onResult(Status status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (status != null) {
            data.writeInt(1);
            status.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.remote.transact(Stub.TRANSACTION_onResult, data, reply, 0);
          // Rethrows any exception the receiver wrote into the reply.
          reply.readException();

        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public IBinder asBinder() {
        return remote;
      }
    }
  }
}
