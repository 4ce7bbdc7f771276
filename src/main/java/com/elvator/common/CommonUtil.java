/*
 * Static helpers for naming the device, checking for an installed package or storage, logging,
 * audio setup for activities, starting the speech service and giving spoken names to single
 * characters. getCharDescription relies on two parallel tables, SYMBOLS and SYMBOL_NAMES, in which
 * the name at index i belongs to the character at the same index.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;

import app.storage.StorageUtils;

public class CommonUtil {
	/** 提供朗读服务（com.elvator.phoneapp.SpeakServiceForApp）的应用包名. */
	public static final String APP_SPEAK_SERVICE_PACKAGE_NAME = "com.elvator.phoneapp";

	/**
	 * Both this string and SYMBOL_NAMES hold 24 entries. Adding a character to one without the
	 * other shifts every later name.
	 */
	private static final String SYMBOLS = " \n，,。.？?！!：:；;、“”\"（(）)《》";
	private static final String[] SYMBOL_NAMES = { "空格", "换行", "逗号", "逗号", "句号", "点", "问号", "问号", "感叹号", "感叹号",
			"冒号", "冒号", "分号", "分号", "顿号", "左引号", "右引号", "引号", "左括号", "左括号", "右括号", "右括号", "左书名号", "右书名号" };

	/** 厂商_型号_设备代号，如 "Xiaomi_Redmi 3S_land". */
	public static String getDeviceName() {
		return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.DEVICE;
	}

	/**
	 * Looks up the package with no flags. Only NameNotFoundException counts as not installed.
	 */
	public static boolean checkInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean hasSdCard(Context context) {
		return StorageUtils.hasStorage(context);
	}

	public static void log(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	/** 音量键调节朗读所用的音乐音频流. */
	public static void setupActivity(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public static void init(Context context) {
		DeviceUtil.initSpeakService(context);
	}

	/** 把屏幕尺寸交给 TipManager. */
	public static void initActivity(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		TipManager.getInstance().init(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * 字母、数字、标点的读法；其它字符（如汉字）返回 null，由调用方另行解释.
	 */
	public static String getCharDescription(char c, boolean letters, boolean digits, boolean symbols) {
		// The c < 128 test limits the case prefix to ASCII letters. Letters from other scripts,
		// such as Chinese characters, fall through, miss the symbol table and yield null.
		if (letters && c < 128 && Character.isLetter(c)) {
			return (Character.isUpperCase(c) ? "大写" : "小写") + c;
		}
		if (digits && c >= '0' && c <= '9') {
			return String.valueOf(c);
		}
		// Both '?' and '？' map to the same question-mark name. A listed character is named only
		// when symbols is true.
		int i = SYMBOLS.indexOf(c);
		return symbols && i >= 0 ? SYMBOL_NAMES[i] : null;
	}
}
