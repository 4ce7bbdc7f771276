/*
 * Re-exports layout ids from R for the shared dialog screen and the list-row layouts. The row
 * layouts differ in whether a row has an icon, a description line, or both.
 */
package com.elvator.common;

import com.elvator.book.R;

/** 公共界面用到的布局 id. */
public final class CommonLayoutIds {
	public static final int dialog_activity = R.layout.dialog_activity;
	public static final int normal_list_item_base = R.layout.normal_list_item_base;
	public static final int normal_list_item_icon = R.layout.normal_list_item_icon;
	public static final int normal_list_item_description = R.layout.normal_list_item_description;
	public static final int normal_list_item_icon_description = R.layout.normal_list_item_icon_description;
	public static final int common_list_item_icon_description2 = R.layout.common_list_item_icon_description2;

	private CommonLayoutIds() {
	}
}
