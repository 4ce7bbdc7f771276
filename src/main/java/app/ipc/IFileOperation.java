/*
 * Defines a Binder interface for opening, writing and closing a file in another process, with
 * files named by integer handles. Stub.asInterface turns an IBinder into an IFileOperation: the
 * local object when it lives in the same process, otherwise a Proxy that marshals each call into a
 * Parcel and sends it with transact. The handle returned by openFile is what writeBuffer and
 * closeFile take.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface IFileOperation extends IInterface {
	int openFile(String path, boolean append) throws RemoteException;
	int writeBuffer(int handle, byte[] buffer, int offset, int length) throws RemoteException;
	int closeFile(int handle) throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements IFileOperation {
	    public static IFileOperation asInterface(android.os.IBinder obj) {
	        // A null binder yields null rather than a proxy.
	        if((obj ==null)){
	            return null;
	        }
	        // queryLocalInterface returns the object itself only when the binder's implementation
	        // lives in this process, which skips Parcel marshalling for local calls.
	        android.os.IInterface iin =obj.queryLocalInterface(DESCRIPTOR);
	        if(((iin !=null)&&(iin instanceof IFileOperation))){
	            return((IFileOperation)iin);
	        }
	        return new IFileOperation.Stub.Proxy(obj);
	    }
	
	    private static class Proxy implements IFileOperation {
	        private android.os.IBinder mRemote;
	
	        Proxy(android.os.IBinder remote) {
	            mRemote =remote;
	        }
	
	        public android.os.IBinder asBinder() {
	            return mRemote;
	        }
	
	        @Override
			public int openFile(String path, boolean append) throws RemoteException {
	            android.os.Parcel data =android.os.Parcel.obtain();
	            android.os.Parcel reply =android.os.Parcel.obtain();
	            try {
	                // The interface token lets the receiving side check the Parcel is meant for
	                // this descriptor; arguments follow in a fixed order the receiver must read
	                // back identically, with the boolean sent as 1 or 0.
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeString(path);
	                data.writeInt(append ? 1 : 0);
	                mRemote.transact(Stub.TRANSACTION_openFile, data, reply, 0);
	                // readException rethrows an exception the remote side wrote into the reply
	                // before the int result is read.
	                reply.readException();
	                return reply.readInt();
	            }
	            finally {
	                // Both Parcels come from a pool via obtain and go back in finally, including
	                // when transact or readException throws.
	                reply.recycle();
	                data.recycle();
	            }
	        }
	
	        @Override
			public int writeBuffer(int handle, byte[] buffer, int offset, int length) throws RemoteException {
	            android.os.Parcel data =android.os.Parcel.obtain();
	            android.os.Parcel reply =android.os.Parcel.obtain();
	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeInt(handle);
	                // The whole array is written into the Parcel; offset and length travel as
	                // separate ints after it.
	                data.writeByteArray(buffer);
	                data.writeInt(offset);
	                data.writeInt(length);
	                mRemote.transact(Stub.TRANSACTION_writeBuffer, data, reply, 0);
	                reply.readException();
	                return reply.readInt();
	            }
	            finally {
	                reply.recycle();
	                data.recycle();
	            }
	        }
	
	        @Override
			public int closeFile(int handle) throws RemoteException {
	            android.os.Parcel data =android.os.Parcel.obtain();
	            android.os.Parcel reply =android.os.Parcel.obtain();
	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeInt(handle);
	                mRemote.transact(Stub.TRANSACTION_closeFile, data, reply, 0);
	                reply.readException();
	                return (reply.readInt());
	            }
	            finally {
	                reply.recycle();
	                data.recycle();
	            }
	        }
	    }
	
	    /**
	     * Transaction codes start at FIRST_CALL_TRANSACTION and must match the codes the receiving
	     * Stub expects for each method.
	     */
	    static final int TRANSACTION_openFile =(android.os.IBinder.FIRST_CALL_TRANSACTION +0);
	
	    static final int TRANSACTION_writeBuffer =(android.os.IBinder.FIRST_CALL_TRANSACTION +1);
	
	    static final int TRANSACTION_closeFile =(android.os.IBinder.FIRST_CALL_TRANSACTION +2);
	}

	/**
	 * Used both for queryLocalInterface and as the interface token written into every call.
	 */
	public static final String DESCRIPTOR = "com.elvator.dmoption.IFileOperation";
}
