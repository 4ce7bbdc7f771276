/*
 * Thin aliases that forward to CommonUtil and StorageUtils for an installed-package check, a
 * storage check and debug logging.
 */
package com.elvator.common;

import android.content.Context;

import app.storage.StorageUtils;

public class Utility {
	/** 实为"是否已安装"检查，参数是包名. */
	public static boolean checkPermission(Context context, String packageName) {
		return CommonUtil.checkInstalled(context, packageName);
	}

	public static boolean isStorageMounted(Context context) {
		return StorageUtils.hasStorage(context);
	}

	public static void log(String tag, String msg) {
		CommonUtil.log(tag, msg);
	}
}
