/*
 * Receiving side of a callback with no arguments: Stub answers descriptor queries with the
 * interface name and maps transaction 1 to onFinished.
 */
package app.speak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISpeakServiceCallback
  extends IInterface
{
  public abstract void onFinished();
  
  public static abstract class Stub
    extends Binder
    implements ISpeakServiceCallback
  {
    public Stub()
    {
      attachInterface(this, "com.elvator.phoneapp.ISpeakServiceCallback");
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
        // Other codes go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION：返回接口描述符
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.elvator.phoneapp.ISpeakServiceCallback");
        return true;
      case 1: 
        // Only the token is checked; nothing else is read and no reply is written.
        data.enforceInterface("com.elvator.phoneapp.ISpeakServiceCallback");
        onFinished();
        return true;
      }
    }
  }
}
