/*
 * Defines a Binder interface for remote file work: open, buffered write, close, and delete by
 * path. Stub.asInterface returns the in-process implementation when queryLocalInterface finds one
 * and otherwise wraps the binder in a Proxy. Each Proxy method writes the interface token and its
 * arguments into a pooled Parcel, calls transact with that method's code, rethrows any remote
 * exception and reads one int back. The descriptor string is repeated literally in asInterface and
 * every Proxy method, so all copies must stay equal.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemOperation extends IInterface {
	public int openFile(String path, boolean append) throws RemoteException;

	public int writeBuffer(int handle, byte[] buffer, int offset, int length) throws RemoteException;
	

	public int closeFile(int handle) throws RemoteException;
	
	public boolean deleteFile(String path) throws RemoteException;

	public static abstract class Stub extends Binder implements ISystemOperation {

		public static ISystemOperation asInterface(IBinder iBinder) {
			if ((iBinder == null)) {
				return null;
			}

			// The literal here must equal the token written by the Proxy methods below.
			IInterface iInterface = iBinder.queryLocalInterface("com.elvator.dmoption.ISystemOperation");
			if ((iInterface != null) && (iInterface instanceof ISystemOperation)) {
				return (ISystemOperation) iInterface;
			}

			return new Proxy(iBinder);
		}
		private static class Proxy implements ISystemOperation {
			
			private IBinder mRemote;

			@Override
			public int openFile(String path, boolean append) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					data.writeString(path);
					data.writeInt(append ? 1 : 0);
					mRemote.transact(TRANSACTION_openFile, data, reply, 0);
					reply.readException();
					return reply.readInt();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean deleteFile(String path) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					data.writeString(path);
					mRemote.transact(TRANSACTION_deleteFile, data, reply, 0);
					reply.readException();
					// The remote side answers with an int; any non-zero value reads as true.
					return reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int writeBuffer(int handle, byte[] buffer, int offset, int length) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					data.writeInt(handle);
					// writeByteArray sends the full buffer; offset and length follow as separate
					// ints.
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

			Proxy(IBinder remote) {
				mRemote = remote;
			}


			public IBinder asBinder()  {
				return mRemote;
			}

			@Override
			public int closeFile(int handle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					data.writeInt(handle);
					// The transaction code is written inline here, and the receiving side must use
					// the same value for closeFile.
					mRemote.transact(8, data, reply, 0);
					reply.readException();
					return reply.readInt();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}


		}



		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must agree with the receiving Stub;
		 * they do not follow declaration order, for example openFile is offset 5.
		 */
		private final static int TRANSACTION_writeBuffer = FIRST_CALL_TRANSACTION + 6;
		private final static int TRANSACTION_deleteFile = FIRST_CALL_TRANSACTION + 3;
		private final static int TRANSACTION_openFile = FIRST_CALL_TRANSACTION + 5;
	}
}
