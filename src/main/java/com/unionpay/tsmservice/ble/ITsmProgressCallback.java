/*
 * Defines a one-call Binder callback that carries an integer progress value between processes, in
 * the usual AIDL stub-and-proxy shape. A caller holding an IBinder wraps it with Stub.asInterface
 * and calls onProgress. The Proxy writes the interface token and the int into a Parcel and sends
 * transaction code 1. On the receiving side, Stub.onTransact checks the token, reads the int back
 * and passes it to the implementer's onProgress. Both sides must use the same descriptor string
 * and code for the call to be accepted and routed.
 */
package com.unionpay.tsmservice.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ITsmProgressCallback extends IInterface
{
  public abstract void onProgress(int progress) throws RemoteException;

  public static abstract class Stub extends Binder
    implements ITsmProgressCallback
  {
    private static final String DESCRIPTOR = "com.unionpay.tsmservice.ble.ITsmProgressCallback";
    static final int TRANSACTION_onProgress = 1;

    public Stub()
    {
      attachInterface(this, "com.unionpay.tsmservice.ble.ITsmProgressCallback");
    }

    /**
     * Returns null for a null binder. A binder created by a Stub in this process yields itself
     * from queryLocalInterface, so calls skip marshalling; any other binder is wrapped in a Proxy.
     */
    public static ITsmProgressCallback asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.unionpay.tsmservice.ble.ITsmProgressCallback");
      if ((localInterface != null) && (localInterface instanceof ITsmProgressCallback))
        return (ITsmProgressCallback)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: report the interface descriptor
      case 1598968902:
        reply.writeString("com.unionpay.tsmservice.ble.ITsmProgressCallback");
        return true;
      // Case 1 is the last label and has no body, so control leaves the switch and runs the
      // unmarshalling below, while default has already returned for unknown codes.
      case 1:
      }
      data.enforceInterface("com.unionpay.tsmservice.ble.ITsmProgressCallback");
      onProgress(data.readInt());
      reply.writeNoException();
      return true;
    }

    static class Proxy
      implements ITsmProgressCallback
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "com.unionpay.tsmservice.ble.ITsmProgressCallback";
      }

      public void onProgress(int progress)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.tsmservice.ble.ITsmProgressCallback");
          data.writeInt(progress);
          // Flags 0 makes this a two-way call, so transact blocks until the remote onTransact
          // returns, and readException rethrows any exception the remote side wrote into the
          // reply.
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          // Both parcels are recycled on every exit path, including when transact or readException
          // throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
