/*
 * Re-exports the multi-select drawable id so shared code need not import R.
 */
package com.elvator.common;

import com.elvator.book.R;

/** 公共界面用到的图片 id. */
public final class CommonDrawableIds {
	public static final int multi_selected = R.drawable.multi_selected;

	private CommonDrawableIds() {
	}
}
