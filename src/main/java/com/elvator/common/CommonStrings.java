/*
 * Re-exports a single string resource id from R for the shared screens.
 */
package com.elvator.common;

import com.elvator.book.R;

/** 公共界面用到的字符串 id. */
public final class CommonStrings {
	public static final int confirmdialog_w = R.string.confirmdialog_w;

	private CommonStrings() {
	}
}
