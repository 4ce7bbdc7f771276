package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemOperation extends IInterface {
	public int applyOption(String option, boolean reset) throws RemoteException;

	public int writeBuffer(int type, byte[] buffer, int offset, int length) throws RemoteException;
	

	public int getValue(int type) throws RemoteException;
	
	public boolean isEnabled(String apkname) throws RemoteException;

	public static abstract class Stub extends Binder implements ISystemOperation {

		public static ISystemOperation asInterface(IBinder iBinder) {
			if ((iBinder == null)) {
				return null;
			}

			IInterface iInterface = iBinder.queryLocalInterface("com.elvator.dmoption.ISystemOperation");
			if ((iInterface != null) && (iInterface instanceof ISystemOperation)) {
				return (ISystemOperation) iInterface;
			}

			return new Proxy(iBinder);
		}
		private static class Proxy implements ISystemOperation {
			
			private IBinder mRemote;

			@Override
			public int applyOption(String option, boolean reset) throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					obtain.writeString(option);
					obtain.writeInt(reset ? 1 : 0);
					mRemote.transact(TRANSACTION_applyOption, obtain, obtain2, 0);
					obtain2.readException();
					return obtain2.readInt();
				}
				finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public boolean isEnabled(String str) throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					obtain.writeString(str);
					mRemote.transact(TRANSACTION_isEnabled, obtain, obtain2, 0);
					obtain2.readException();
					return obtain2.readInt() != 0;
				}
				finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			@Override
			public int writeBuffer(int type, byte[] buffer, int sector, int encryptType) throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					obtain.writeInt(type);
					obtain.writeByteArray(buffer);
					obtain.writeInt(sector);
					obtain.writeInt(encryptType);
					mRemote.transact(Stub.TRANSACTION_writeBuffer, obtain, obtain2, 0);
					obtain2.readException();
					return obtain2.readInt();
				}
				finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			Proxy(IBinder remote) {
				mRemote = remote;
			}


			public IBinder asBinder()  {
				return mRemote;
			}

			@Override
			public int getValue(int type) throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.elvator.dmoption.ISystemOperation");
					obtain.writeInt(type);
					mRemote.transact(8, obtain, obtain2, 0);
					obtain2.readException();
					return obtain2.readInt();
				}
				finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}


		}



		private final static int TRANSACTION_writeBuffer = FIRST_CALL_TRANSACTION + 6;
		private final static int TRANSACTION_isEnabled = FIRST_CALL_TRANSACTION + 3;
		private final static int TRANSACTION_applyOption = FIRST_CALL_TRANSACTION + 5;
	}
}
