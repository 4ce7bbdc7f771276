package app.speak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client view of the speech service. Each method maps to a fixed transaction code in its Proxy.
 * Those codes and each method's argument order must stay equal to the service's own onTransact, so
 * they must not be renumbered or reordered here alone.
 */
public abstract interface ISpeakService
  extends IInterface
{
  public abstract int getIntOption(String paramString, int paramInt)
    throws RemoteException;
  
  public abstract String getStringOption(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract String getTextAt(int paramInt)
    throws RemoteException;
  
  public abstract boolean getBoolOption(String paramString, boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setOption(String paramString, int paramInt)
    throws RemoteException;
  
  public abstract void setStringOption(String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract void setBoolOption(String paramString, boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setSpeakParams(int paramInt, float paramFloat1, float paramFloat2, boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setBoolFlag(String paramString, boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setFlag(int paramInt, boolean paramBoolean)
    throws RemoteException;
  
  public abstract boolean isSpeaking()
    throws RemoteException;
  
  public abstract void setParameter(int paramInt, String paramString)
    throws RemoteException;
  
  public abstract void pause()
    throws RemoteException;
  
  public abstract void stop()
    throws RemoteException;
  
  public abstract int speakText(int queueMode, String text, int id, ISpeakCallback callback)
    throws RemoteException;
  
  public abstract int speakUri(String paramString1, String paramString2, int paramInt, ISpeakCallback paramISpeakCallback)
    throws RemoteException;
  
  public abstract boolean speakItemData(String cnPrefix, String enPrefix, String text, ISpeakItemDataCallback callback)
    throws RemoteException;
  
  public abstract void registerItemCallback(String text, ISpeakItemDataCallback callback)
    throws RemoteException;
  
  public abstract int startActionWithCallback(int paramInt, IActionFinishedCallback paramIActionFinishedCallback)
    throws RemoteException;
  
  public abstract void registerCallback(ISpeakServiceCallback paramISpeakServiceCallback)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ISpeakService
  {
    /**
     * A null binder gives null. A binder from the same process that already implements this
     * interface is returned as is, so calls skip parceling. Any other binder is wrapped in a
     * Proxy.
     */
    public static ISpeakService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface("com.elvator.phoneapp.ISpeakService");
      if ((local != null) && ((local instanceof ISpeakService))) {
        return (ISpeakService)local;
      }
      return new Proxy(binder);
    }
    
    /**
     * Every call here follows the same steps. It obtains two parcels and writes the interface
     * token, then the arguments in a fixed order. It transacts with flags 0, so the call blocks
     * until the service replies; a call from the main thread waits. It checks for a remote
     * exception and reads the result. It recycles both parcels in finally, so they are returned
     * even when the call throws. A recycled parcel must not be touched again.
     */
    private static class Proxy
      implements ISpeakService
    {
      private IBinder remote;
      
      Proxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      @Override
      public int getIntOption(String paramString, int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          // The token has to come first. The service checks it with enforceInterface before it
          // reads any argument.
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString);
          localParcel1.writeInt(paramInt);
          // Code 11. The second argument travels to the service, so the default value is resolved
          // on that side.
          this.remote.transact(11, localParcel1, localParcel2, 0);
          // The reply starts with an exception header. It must be consumed before the return
          // value, otherwise readInt would read the header.
          localParcel2.readException();
          return localParcel2.readInt();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public String getStringOption(String paramString1, String paramString2)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          // Code 13. Strings may be null; writeString and readString carry null through.
          this.remote.transact(13, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return localParcel2.readString();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public String getTextAt(int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeInt(paramInt);
          // Code 45. The returned text may be null if the service writes null.
          this.remote.transact(45, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return localParcel2.readString();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public boolean getBoolOption(String paramString, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString);
          // Booleans travel as an int, 1 for true and 0 for false. They are read back as any
          // nonzero value meaning true.
          localParcel1.writeInt(paramBoolean ? 1 : 0);
          this.remote.transact(12, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return localParcel2.readInt() != 0;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void setOption(String paramString, int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString);
          localParcel1.writeInt(paramInt);
          // Code 14. Void calls still read the reply so that a service-side exception is rethrown
          // here.
          this.remote.transact(14, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void setStringOption(String paramString1, String paramString2)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          this.remote.transact(16, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void setBoolOption(String paramString, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString);
          localParcel1.writeInt(paramBoolean ? 1 : 0);
          this.remote.transact(15, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void setSpeakParams(int paramInt, float paramFloat1, float paramFloat2, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeInt(paramInt);
          // The two floats follow the int and precede the boolean. The service must read them in
          // this same order.
          localParcel1.writeFloat(paramFloat1);
          localParcel1.writeFloat(paramFloat2);
          localParcel1.writeInt(paramBoolean ? 1 : 0);
          this.remote.transact(32, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void setBoolFlag(String paramString, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString);
          localParcel1.writeInt(paramBoolean ? 1 : 0);
          // Code 23, separate from setBoolOption's code 15, although both send a string and a
          // boolean.
          this.remote.transact(23, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void setFlag(int paramInt, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeInt(paramInt);
          localParcel1.writeInt(paramBoolean ? 1 : 0);
          // Code 30. The flag is chosen by an int here, not by a string key as in setBoolFlag.
          this.remote.transact(30, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public boolean isSpeaking()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 9. No arguments follow the token.
          this.remote.transact(9, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return localParcel2.readInt() != 0;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void setParameter(int paramInt, String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeInt(paramInt);
          localParcel1.writeString(paramString);
          // Code 35. The int is written before the string.
          this.remote.transact(35, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void pause()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 4. Only the interface token is sent.
          this.remote.transact(4, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void stop()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 17, distinct from pause's code 4.
          this.remote.transact(17, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public int speakText(int queueMode, String text, int id, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeInt(queueMode);
          localParcel1.writeString(text);
          localParcel1.writeInt(id);
          // A null callback is sent as a null binder, so the service receives null and cannot call
          // back. A non-null callback is passed as its binder, and the service calls it across
          // processes.
          localParcel1.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.remote.transact(39, localParcel1, localParcel2, 0);
          localParcel2.readException();
          // Code 39. The int result comes only from the service.
          return localParcel2.readInt();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public int speakUri(String paramString1, String paramString2, int paramInt, ISpeakCallback paramISpeakCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          localParcel1.writeInt(paramInt);
          localParcel1.writeStrongBinder(paramISpeakCallback != null ? paramISpeakCallback.asBinder() : null);
          // Code 50. Same layout as speakText, with two strings before the int.
          this.remote.transact(50, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return localParcel2.readInt();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void registerCallback(ISpeakServiceCallback paramISpeakServiceCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 18. The callback's binder is passed as is, and a null callback becomes a null
          // binder.
          localParcel1.writeStrongBinder(paramISpeakServiceCallback != null ? paramISpeakServiceCallback.asBinder() : null);
          this.remote.transact(18, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public boolean speakItemData(String cnPrefix, String enPrefix, String text, ISpeakItemDataCallback callback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(cnPrefix);
          localParcel1.writeString(enPrefix);
          localParcel1.writeString(text);
          localParcel1.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Code 51. The three strings precede the callback binder.
          this.remote.transact(51, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return localParcel2.readInt() != 0;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public void registerItemCallback(String text, ISpeakItemDataCallback callback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeString(text);
          localParcel1.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Code 28. The string is written before the binder.
          this.remote.transact(28, localParcel1, localParcel2, 0);
          localParcel2.readException();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      @Override
      public int startActionWithCallback(int paramInt, IActionFinishedCallback paramIActionFinishedCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        IBinder localIBinder;
        try
        {
          localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          localParcel1.writeInt(paramInt);
          // A null callback yields a null binder, the same as the inline form used by the other
          // methods.
          localIBinder = null;
          if (paramIActionFinishedCallback != null) {
            localIBinder = paramIActionFinishedCallback.asBinder();
          }
          localParcel1.writeStrongBinder(localIBinder);
          // Code 41. The returned int comes from the service's reply.
          this.remote.transact(41, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return localParcel2.readInt();
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}
