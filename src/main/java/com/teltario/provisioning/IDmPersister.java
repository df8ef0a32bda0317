/*
 * Binder interface through which a provisioning Application is handed to a DM persister in another
 * process; Stub decodes incoming transactions and dispatches them to setDMProvisioning.
 */
package com.teltario.provisioning;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.teltario.provisioning.oma.Application;

public interface IDmPersister extends IInterface
{
  public abstract void setDMProvisioning(Application app)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IDmPersister
  {
    public Stub()
    {
      attachInterface(this, "com.teltario.provisioning.IDmPersister");
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      Application app;
      switch (code)
      {
      // Answers with the interface descriptor.
      case IBinder.INTERFACE_TRANSACTION:
        reply.writeString("com.teltario.provisioning.IDmPersister");
        return true;
      // Argument layout: the descriptor token, then an int flag that is nonzero when a parcelled
      // Application follows; a zero flag passes null to setDMProvisioning.
      case IBinder.FIRST_CALL_TRANSACTION:
        data.enforceInterface("com.teltario.provisioning.IDmPersister");
        if (0 != data.readInt())
          app = Application.CREATOR.createFromParcel(data);
        else
          app = null;

        setDMProvisioning(app);
        reply.writeNoException();
        return true;
      }

      // Any other code falls back to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
