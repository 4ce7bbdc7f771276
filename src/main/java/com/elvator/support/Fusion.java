/*
 * Static helpers: speech through TipManager's shared instance, null-tolerant emptiness checks, and
 * the active network's type.
 */
package com.elvator.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collection;

import com.elvator.common.TipManager;

public final class Fusion {
	/** 排队朗读；可在任意线程调用. */
	public static void syncTTS(String text) {
		TipManager.getInstance().speak(text);
	}

	/** 打断当前朗读，立即朗读. */
	public static void syncForceTTS(String text) {
		TipManager.getInstance().speakImmediately(text);
	}

	public static boolean isEmpty(CharSequence s) {
		// Both null and zero length count as empty.
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** ConnectivityManager.TYPE_*（0 为数据网络），无网络时 -1. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// -1 is returned both when there is no active network and when the active one is not
		// connected.
		return info == null || !info.isConnected() ? -1 : info.getType();
	}
}
