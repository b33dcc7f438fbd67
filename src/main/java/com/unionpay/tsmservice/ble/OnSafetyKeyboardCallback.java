/*
 * Defines a Binder callback with three calls: onShow and onHide with no arguments, and
 * onEditorChanged carrying one int. The Proxy turns each call into a transact with its own code,
 * 1, 2 or 3, sending the interface token plus, for code 3 only, the int. Stub.onTransact reverses
 * this by switching on the code, enforcing the token, unpacking any argument and invoking the
 * implementer's method before writing a no-exception reply. The codes and the descriptor are the
 * only contract between the two sides, so a change to either must be made in both Proxy and Stub.
 */
package com.unionpay.tsmservice.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface OnSafetyKeyboardCallback extends IInterface
{
  public abstract void onEditorChanged(int editor) throws RemoteException;

  public abstract void onHide() throws RemoteException;

  public abstract void onShow() throws RemoteException;

  public static abstract class Stub extends Binder
    implements OnSafetyKeyboardCallback
  {
    private static final String DESCRIPTOR = "com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback";
    /**
     * These are the wire codes shared by Proxy.transact and Stub.onTransact; if only one side
     * changes, calls reach the wrong method, for example onHide arriving as onShow.
     */
    static final int TRANSACTION_onEditorChanged = 3;
    static final int TRANSACTION_onHide = 2;
    static final int TRANSACTION_onShow = 1;

    public Stub()
    {
      attachInterface(this, "com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
    }

    /**
     * Returns null for a null binder, the local Stub object when the binder lives in this process,
     * and otherwise a Proxy that marshals each call.
     */
    public static OnSafetyKeyboardCallback asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
      if ((localInterface != null) && (localInterface instanceof OnSafetyKeyboardCallback))
        return (OnSafetyKeyboardCallback)localInterface;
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
        reply.writeString("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
        return true;
      // Codes 1 and 2 carry no payload, so only the token is checked before the callback runs.
      case 1:
        data.enforceInterface("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
        onShow();
        reply.writeNoException();
        return true;
      case 2:
        data.enforceInterface("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
        onHide();
        reply.writeNoException();
        return true;
      // Case 3 has no body and is the last label, so it falls out of the switch into the
      // onEditorChanged handling below; every other known code has already returned.
      case 3:
      }
      data.enforceInterface("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
      onEditorChanged(data.readInt());
      reply.writeNoException();
      return true;
    }

    static class Proxy
      implements OnSafetyKeyboardCallback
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
        return "com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback";
      }

      public void onEditorChanged(int editor)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
          data.writeInt(editor);
          // The int written just after the token is the only payload, and the Stub's code 3 branch
          // reads it back with readInt in the same order.
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void onHide()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
          // Only the token is sent, and the empty reply is still checked so a remote exception
          // surfaces here as a thrown exception.
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void onShow()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.unionpay.tsmservice.ble.OnSafetyKeyboardCallback");
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          // Recycling in finally returns both parcels to the pool even when the remote call fails.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
