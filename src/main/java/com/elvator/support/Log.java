/*
 * Thin wrapper over android.util.Log: d uses a fixed tag, while e takes the caller's tag.
 */
package com.elvator.support;

public class Log {
	private static final String TAG = "elvator";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
