/*
 * Re-exports view ids from R so code in this package can find views in the shared list and dialog
 * layouts without importing the app's R class.
 */
package com.elvator.common;

import com.elvator.book.R;

/** 公共布局中的控件 id. */
public final class CommonIds {
	public static final int linearlayout = R.id.linearlayout;
	public static final int text = R.id.text;
	public static final int title = R.id.title;
	public static final int description = R.id.description;
	public static final int description2 = R.id.description2;
	public static final int icon = R.id.icon;

	private CommonIds() {
	}
}
