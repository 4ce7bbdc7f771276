package app.speak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that receives one int. The descriptor must be identical on both sides, otherwise
 * enforceInterface rejects the call with a SecurityException.
 */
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
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      switch (paramInt1)
      {
      default: 
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      // INTERFACE_TRANSACTION：返回接口描述符
      case INTERFACE_TRANSACTION: 
        paramParcel2.writeString("com.elvator.phoneapp.IActionFinishedCallback");
        return true;
      // Transaction 1 carries a single int. No reply is written, so the caller reads nothing back
      // beyond the exception header.
      case 1: 
        paramParcel1.enforceInterface("com.elvator.phoneapp.IActionFinishedCallback");
        onActionFinished(paramParcel1.readInt());
        return true;
      }
    }
  }
}
