/*
 * Client side of a speaking service reached over Binder. Stub.asInterface returns the service
 * object itself when it lives in this process and otherwise wraps the binder in Proxy. Each Proxy
 * method follows one pattern: obtain a data and a reply Parcel, write the interface token and then
 * the arguments in parameter order, transact with a fixed code, let readException rethrow a
 * failure the service reported, read any result and recycle both parcels. The codes are not
 * consecutive and are the only thing that tells calls apart on the wire, so they must match the
 * service's dispatch exactly.
 */
package app.speak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISpeakService
  extends IInterface
{
  public abstract int getIntOption(String key, int defaultValue)
    throws RemoteException;
  
  public abstract String getStringOption(String key, String defaultValue)
    throws RemoteException;
  
  public abstract String getTextAt(int index)
    throws RemoteException;
  
  public abstract boolean getBoolOption(String key, boolean defaultValue)
    throws RemoteException;
  
  public abstract void setOption(String key, int value)
    throws RemoteException;
  
  public abstract void setStringOption(String key, String value)
    throws RemoteException;
  
  public abstract void setBoolOption(String key, boolean value)
    throws RemoteException;
  
  public abstract void setSpeakParams(int paramInt, float paramFloat1, float paramFloat2, boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setBoolFlag(String key, boolean value)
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
  
  public abstract int speakUri(String paramString1, String paramString2, int paramInt, ISpeakCallback callback)
    throws RemoteException;
  
  public abstract boolean speakItemData(String cnPrefix, String enPrefix, String text, ISpeakItemDataCallback callback)
    throws RemoteException;
  
  public abstract void registerItemCallback(String text, ISpeakItemDataCallback callback)
    throws RemoteException;
  
  public abstract int startActionWithCallback(int action, IActionFinishedCallback callback)
    throws RemoteException;
  
  public abstract void registerCallback(ISpeakServiceCallback callback)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ISpeakService
  {
    /**
     * A null binder gives null. When queryLocalInterface finds an ISpeakService under this
     * descriptor, the binder is in this process and calls go straight to that object with no
     * parceling.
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
      // Any other binder is wrapped, so each call becomes a transaction on it.
      return new Proxy(binder);
    }
    
    /**
     * Each call uses its own pair of parcels, so calls share nothing but the remote binder.
     */
    private static class Proxy
      implements ISpeakService
    {
      /**
       * Every method sends its call through this binder's transact.
       */
      private IBinder remote;
      
      Proxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder()
      {
        // Returns the remote binder, not the proxy, so passing this interface on hands over the
        // service's binder.
        return this.remote;
      }
      
      @Override
      public int getIntOption(String key, int defaultValue)
        throws RemoteException
      {
        // Code 11. The key and the default both travel to the service; the int in the reply is
        // returned unchanged.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(key);
          data.writeInt(defaultValue);
          // Flags 0 make the call two-way: the calling thread waits until the service has written
          // the reply.
          this.remote.transact(11, data, reply, 0);
          // Must come before the result is read: it consumes the reply's status and rethrows an
          // exception the service reported.
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          // Parcels are pooled; recycling in finally returns both even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public String getStringOption(String key, String defaultValue)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(key);
          // Code 13. writeString accepts null, so a null key or default reaches the service as
          // null.
          data.writeString(defaultValue);
          this.remote.transact(13, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public String getTextAt(int index)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 45; the int index is the only argument, and the string in the reply is returned
          // as read.
          data.writeInt(index);
          this.remote.transact(45, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public boolean getBoolOption(String key, boolean defaultValue)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(key);
          // Code 12. Booleans cross as int 1 or 0, and the reply counts any non-zero int as true,
          // so a reply of 2 reads as true.
          data.writeInt(defaultValue ? 1 : 0);
          this.remote.transact(12, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void setOption(String key, int value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(key);
          // Code 14; a void call still reads the reply so that a failure on the service side is
          // rethrown here.
          data.writeInt(value);
          this.remote.transact(14, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void setStringOption(String key, String value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(key);
          // Code 16, the same key-then-value layout as setOption but with a string value.
          data.writeString(value);
          this.remote.transact(16, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void setBoolOption(String key, boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(key);
          // Code 15, a string and a 0 or 1 int; setBoolFlag sends the same layout, so only the
          // code tells the two apart.
          data.writeInt(value ? 1 : 0);
          this.remote.transact(15, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void setSpeakParams(int paramInt, float paramFloat1, float paramFloat2, boolean paramBoolean)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 32. The order int, float, float, int has to match the service's reads exactly,
          // since a Parcel holds no field names.
          data.writeInt(paramInt);
          data.writeFloat(paramFloat1);
          data.writeFloat(paramFloat2);
          data.writeInt(paramBoolean ? 1 : 0);
          this.remote.transact(32, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void setBoolFlag(String key, boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(key);
          // Code 23, with the same string and 0 or 1 layout as setBoolOption.
          data.writeInt(value ? 1 : 0);
          this.remote.transact(23, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void setFlag(int paramInt, boolean paramBoolean)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 30: the int first, then the flag as 0 or 1.
          data.writeInt(paramInt);
          data.writeInt(paramBoolean ? 1 : 0);
          this.remote.transact(30, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public boolean isSpeaking()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 9 with no arguments after the token; the reply int is turned into a boolean as
          // non-zero.
          this.remote.transact(9, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void setParameter(int paramInt, String paramString)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 35: the int first, then the string.
          data.writeInt(paramInt);
          data.writeString(paramString);
          this.remote.transact(35, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void pause()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 4, token only.
          this.remote.transact(4, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void stop()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 17, token only; stop and pause differ on the wire only in their code.
          this.remote.transact(17, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public int speakText(int queueMode, String text, int id, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeInt(queueMode);
          data.writeString(text);
          data.writeInt(id);
          // A null callback is written as a null binder; otherwise the callback's binder is sent,
          // so the service gets a handle to an object in this process.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Code 39; the int in the reply is returned as the service sent it.
          this.remote.transact(39, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public int speakUri(String paramString1, String paramString2, int paramInt, ISpeakCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(paramString1);
          data.writeString(paramString2);
          data.writeInt(paramInt);
          // Same callback handling as speakText, under code 50.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.remote.transact(50, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void registerCallback(ISpeakServiceCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          // Code 18; sends the callback's binder, or null when callback is null.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.remote.transact(18, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public boolean speakItemData(String cnPrefix, String enPrefix, String text, ISpeakItemDataCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(cnPrefix);
          data.writeString(enPrefix);
          data.writeString(text);
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Code 51: three strings in parameter order, then the callback binder; the int reply
          // becomes a boolean as non-zero.
          this.remote.transact(51, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void registerItemCallback(String text, ISpeakItemDataCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeString(text);
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Code 28: the text and then the callback binder, with no result read from the reply.
          this.remote.transact(28, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public int startActionWithCallback(int action, IActionFinishedCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        IBinder callbackBinder;
        try
        {
          data.writeInterfaceToken("com.elvator.phoneapp.ISpeakService");
          data.writeInt(action);
          // Same null-to-null-binder rule as the other callback methods, written with a local;
          // code 41 with an int reply.
          callbackBinder = null;
          if (callback != null) {
            callbackBinder = callback.asBinder();
          }
          data.writeStrongBinder(callbackBinder);
          this.remote.transact(41, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
