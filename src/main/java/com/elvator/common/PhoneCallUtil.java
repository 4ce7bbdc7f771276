/*
 * Places a phone call. When CALL_PHONE is granted it starts the call directly. Otherwise it opens
 * the dialer with the number filled in, and the user starts the call there.
 */
package com.elvator.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PhoneCallUtil {
	/** 有拨号权限时直接呼叫，否则打开拨号盘；simSlot 为 -1 表示默认卡. */
	public static void call(Activity activity, Context context, String phoneNumber, int simSlot) {
		boolean canCall = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		activity.startActivity(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}
}
