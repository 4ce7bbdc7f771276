// Stand-in for the Umeng analytics SDK, which cannot be had here: page statistics are not collected.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
