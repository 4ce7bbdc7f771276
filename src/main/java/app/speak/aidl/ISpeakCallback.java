/*
 * Receiving side of a callback for speaking state: Stub turns transaction 1, which carries two
 * ints, into onSpeakState and answers descriptor queries with the interface name.
 */
package app.speak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISpeakCallback
  extends IInterface
{
  public abstract void onSpeakState(int id, int state);
  
  public static abstract class Stub
    extends Binder
    implements ISpeakCallback
  {
    public Stub()
    {
      attachInterface(this, "com.elvator.phoneapp.ISpeakCallback");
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
        reply.writeString("com.elvator.phoneapp.ISpeakCallback");
        return true;
      case 1: 
        data.enforceInterface("com.elvator.phoneapp.ISpeakCallback");
        // Java evaluates arguments left to right, so the first int read is id and the second is
        // state; senders must write them in that order.
        onSpeakState(data.readInt(), data.readInt());
        return true;
      }
    }
  }
}
