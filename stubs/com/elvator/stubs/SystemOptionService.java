// Stands in for the companion file helper (package com.elvator.dmoption; actions com.elvator.SystemOptionService, com.elvator.download.SystemOptionService, com.elvator.SystemOptionService.fordownload).
package com.elvator.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件助手的服务端：按 AIDL 描述符和事务码收包，替应用删除、打开（追加或覆盖）、写入、关闭文件。
 * ISystemOperation：deleteFile=删除 (FIRST+3)、openFile=打开→句柄 (FIRST+5)、writeBuffer=写 (FIRST+6)、closeFile=关闭 (8)；
 * IFileOperation：openFile=打开 (1)、writeBuffer=写 (2)、closeFile=关闭 (3)。
 */
public class SystemOptionService extends Binder {
	public static final String PACKAGE = "com.elvator.dmoption";
	public static final String[] ACTIONS = {"com.elvator.SystemOptionService", "com.elvator.download.SystemOptionService",
			"com.elvator.SystemOptionService.fordownload"};
	private static final Map<Integer, OutputStream> files = new HashMap<Integer, OutputStream>();
	private static final List<String> done = Collections.synchronizedList(new ArrayList<String>());
	private static int lastHandle;
	private final String descriptor;
	private final int delete, open, write, close;

	private SystemOptionService(String descriptor, int delete, int open, int write, int close) {
		this.descriptor = descriptor;
		this.delete = delete;
		this.open = open;
		this.write = write;
		this.close = close;
		// 助手只有一个：新装的替身接替旧的记录
		done.clear();
	}

	/** action 对应的服务. */
	public static SystemOptionService forAction(String action) {
		return action.endsWith(".fordownload")
				? new SystemOptionService("com.elvator.dmoption.IFileOperation", -1, FIRST_CALL_TRANSACTION, FIRST_CALL_TRANSACTION + 1, FIRST_CALL_TRANSACTION + 2)
				: new SystemOptionService("com.elvator.dmoption.ISystemOperation", FIRST_CALL_TRANSACTION + 3, FIRST_CALL_TRANSACTION + 5, FIRST_CALL_TRANSACTION + 6, 8);
	}

	/** 做过的事，如 "删除 /路径"、"写入 /路径". */
	public static List<String> done() {
		synchronized (done) {
			return new ArrayList<String>(done);
		}
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != delete && code != open && code != write && code != close) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(descriptor);
		int result;
		if (code == delete) {
			String path = data.readString();
			result = new File(path).delete() ? 1 : 0;
			if (result == 1) done.add("删除 " + path);
		} else if (code == open) {
			result = open(data.readString(), data.readInt() != 0);
		} else if (code == write) {
			result = write(data.readInt(), data.createByteArray(), data.readInt(), data.readInt());
		} else {
			result = close(data.readInt());
		}
		reply.writeNoException();
		reply.writeInt(result);
		return true;
	}

	private static synchronized int open(String path, boolean append) {
		try {
			files.put(++lastHandle, new FileOutputStream(path, append));
			done.add("写入 " + path);
			return lastHandle;
		} catch (IOException e) {
			return -1;
		}
	}

	private static int write(int handle, byte[] bytes, int off, int len) {
		OutputStream out;
		synchronized (SystemOptionService.class) {
			out = files.get(handle);
		}
		if (out == null) return -1;
		try {
			out.write(bytes, off, len);
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	private static synchronized int close(int handle) {
		OutputStream out = files.remove(handle);
		try {
			if (out != null) out.close();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
}
