/*
 * Plain row model whose instance getters return the constructor's values. Its appearance hooks
 * return null, so subclasses such as the list's Row override only what they change. The static
 * getDef methods supply the fallbacks.
 */
package com.elvator.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

/**
 * CommonItemAdapter 的一行：标题、描述、图标。外观方法返回 null 时适配器用静态的缺省值。
 */
public class ListItemModel implements ListEntry {
	public static class FontStyle {
		/** 像素. */
		public float size;
		public int color;

		public FontStyle(float size, int color) {
			this.size = size;
			this.color = color;
		}
	}

	/**
	 * CommonGestureListView passes the row position here.
	 */
	public int itemId;
	protected CharSequence title;
	protected CharSequence description;
	/** -1 表示没有图标. */
	protected int iconId;
	protected Drawable icon;

	public ListItemModel(int itemId, CharSequence title, CharSequence description, int iconId, Drawable icon) {
		this.itemId = itemId;
		this.title = title;
		this.description = description;
		this.iconId = iconId;
		this.icon = icon;
	}

	public CharSequence getTransFormedCommonTitle() {
		return title;
	}

	public CharSequence getCommonDescription() {
		return description;
	}

	/** 第二行描述；本类没有，子类可以给出. */
	public CharSequence getCommonDescription2() {
		return null;
	}

	public Drawable getCommonIcon(Context context) {
		return icon;
	}

	public int getCommonIconId() {
		return iconId;
	}

	/**
	 * Always false in this class; subclasses may override it.
	 */
	public boolean isMultiSelected() {
		return false;
	}

	public Drawable getBackground(Context context) {
		return null;
	}

	public FontStyle getTitleFont(Context context) {
		return null;
	}

	public FontStyle getDesFont(Context context) {
		return null;
	}

	public Rect getIconSize(Context context) {
		return null;
	}

	/** 带两行描述的行高. */
	public int getItemHeight2(Context context) {
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	/** 没有背景：显示列表自己的背景. */
	public static Drawable getDefBackground(Context context) {
		return null;
	}

	/** null 表示保留行布局中的字体. */
	public static FontStyle getDefTitleFont(Context context) {
		return null;
	}

	public static FontStyle getDefDesFont(Context context) {
		return null;
	}

	/** 48dp 见方. */
	public static Rect getDefIconSize(Context context) {
		// Adding 0.5 before truncating rounds to the nearest pixel: a density of 1.5 gives 72.5,
		// which becomes 72.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
		return new Rect(0, 0, size, size);
	}
}
