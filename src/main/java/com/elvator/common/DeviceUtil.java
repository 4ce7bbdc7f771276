/*
 * Binds the external speech service once per application context and hands the connected binder to
 * TipManager. It also wraps small device and package checks. initSpeakService records the bound
 * context only when bindService succeeds, so a bind that fails is tried again on the next call.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import app.speak.aidl.ISpeakService;

public class DeviceUtil {
	private static Context boundContext;

	public static void onActivityCreate(Activity activity) {
		CommonUtil.setupActivity(activity);
	}

	/** 本应用与朗读服务应用都已安装时绑定朗读服务，连上后交给 TipManager；已绑定则不重复. */
	public static synchronized void initSpeakService(Context context) {
		Context app = context.getApplicationContext();
		// Because application contexts are compared, calls from other activities of the same app
		// do nothing.
		if (boundContext == app) return;
		if (!isPackageInstalled(context, context.getPackageName())
				|| !isPackageInstalled(context, CommonUtil.APP_SPEAK_SERVICE_PACKAGE_NAME)) return;
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The connection object is passed along and kept by TipManager. On disconnect the
				// service becomes null, and TipManager then speaks through the system engine.
				TipManager.getInstance().setSpeakService(ISpeakService.Stub.asInterface(service), CommonUtil.APP_SPEAK_SERVICE_PACKAGE_NAME, this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				TipManager.getInstance().setSpeakService(null, CommonUtil.APP_SPEAK_SERVICE_PACKAGE_NAME, this);
			}
		};
		if (app.bindService(TipManager.createSpeakIntent(), conn, Context.BIND_AUTO_CREATE)) {
			boundContext = app;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return CommonUtil.checkInstalled(context, packageName);
	}

	/** 设备有确定键（方向键中键）. */
	public static boolean isCenterKeyEnabled() {
		return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** 每次停止朗读时调用. 提示与朗读服务的连接每个进程只建一次 (BookSpeaker.serviceInited), 故停止后保留, 提示仍交给朗读服务应用. */
	public static void unbindSpeakService(Context context) {
	}
}
