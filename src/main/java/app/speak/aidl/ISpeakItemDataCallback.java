/*
 * Receiving side of a callback that streams item data. Transaction 1 carries a byte array and two
 * ints and calls onItemData; transaction 2 carries only the token and calls onItemsEnd.
 */
package app.speak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISpeakItemDataCallback
  extends IInterface
{
  public abstract void onItemData(byte[] data, int offset, int end);
  
  public abstract void onItemsEnd();
  
  public static abstract class Stub
    extends Binder
    implements ISpeakItemDataCallback
  {
    public Stub()
    {
      attachInterface(this, "com.elvator.phoneapp.ISpeakItemDataCallback");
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
        // Codes other than these fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION：返回接口描述符
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.elvator.phoneapp.ISpeakItemDataCallback");
        return true;
      case 1: 
        data.enforceInterface("com.elvator.phoneapp.ISpeakItemDataCallback");
        // Read left to right: the length-prefixed byte array, then offset, then end, matching the
        // sender's write order.
        onItemData(data.createByteArray(), data.readInt(), data.readInt());
        return true;
      case 2: 
        data.enforceInterface("com.elvator.phoneapp.ISpeakItemDataCallback");
        onItemsEnd();
        return true;
      }
    }
  }
}
