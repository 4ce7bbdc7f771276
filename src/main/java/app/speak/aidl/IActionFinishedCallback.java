/*
 * Binder callback that reports a finished action with a single int. Stub is the receiving side: it
 * answers descriptor queries with the interface name and turns transaction 1 into a call to
 * onActionFinished.
 */
package app.speak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IActionFinishedCallback
  extends IInterface
{
  public abstract void onActionFinished(int paramInt);
  
  public static abstract class Stub
    extends Binder
    implements IActionFinishedCallback
  {
    public Stub()
    {
      attachInterface(this, "com.elvator.phoneapp.IActionFinishedCallback");
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION：返回接口描述符
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.elvator.phoneapp.IActionFinishedCallback");
        return true;
      case 1: 
        // Rejects the call unless the sender wrote this same descriptor as its token; only then is
        // the int read.
        data.enforceInterface("com.elvator.phoneapp.IActionFinishedCallback");
        onActionFinished(data.readInt());
        return true;
      }
    }
  }
}
