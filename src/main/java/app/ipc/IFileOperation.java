package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface IFileOperation extends IInterface {
	int applyOption(String option, boolean reset) throws RemoteException;
	int writeBuffer(int type, byte[] buffer, int sector, int encryptType) throws RemoteException;
	int getState(int state) throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements IFileOperation {
	    public static IFileOperation asInterface(android.os.IBinder obj) {
	        if((obj ==null)){
	            return null;
	        }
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
			public int applyOption(String option, boolean reset) throws RemoteException {
	            android.os.Parcel data =android.os.Parcel.obtain();
	            android.os.Parcel reply =android.os.Parcel.obtain();
	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeString(option);
	                data.writeInt(reset ? 1 : 0);
	                mRemote.transact(Stub.TRANSACTION_applyOption, data, reply, 0);
	                reply.readException();
	                return reply.readInt();
	            }
	            finally {
	                reply.recycle();
	                data.recycle();
	            }
	        }
	
	        @Override
			public int writeBuffer(int type, byte[] buffer, int offset, int length) throws RemoteException {
	            android.os.Parcel data =android.os.Parcel.obtain();
	            android.os.Parcel reply =android.os.Parcel.obtain();
	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeInt(type);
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
			public int getState(int state) throws RemoteException {
	            android.os.Parcel data =android.os.Parcel.obtain();
	            android.os.Parcel reply =android.os.Parcel.obtain();
	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeInt(state);
	                mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
	                reply.readException();
	                return (reply.readInt());
	            }
	            finally {
	                reply.recycle();
	                data.recycle();
	            }
	        }
	    }
	
	    static final int TRANSACTION_applyOption =(android.os.IBinder.FIRST_CALL_TRANSACTION +0);
	
	    static final int TRANSACTION_writeBuffer =(android.os.IBinder.FIRST_CALL_TRANSACTION +1);
	
	    static final int TRANSACTION_getState =(android.os.IBinder.FIRST_CALL_TRANSACTION +2);
	}

	public static final String DESCRIPTOR = "com.elvator.dmoption.IFileOperation";
}
