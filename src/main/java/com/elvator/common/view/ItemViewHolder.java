/*
 * Caches a row's title, description, second description and icon views, found once by their
 * CommonIds ids, plus a viewType value that users set and read.
 */
package com.elvator.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.CommonIds;

/** 行布局中的控件；布局中没有的部分为 null. */
public class ItemViewHolder {
	private final TextView title;
	private final TextView description;
	private final TextView description2;
	private final ImageView icon;
	/**
	 * This stays 0 until setViewType is called.
	 */
	private int viewType;

	public ItemViewHolder(View row) {
		title = row.findViewById(CommonIds.title);
		description = row.findViewById(CommonIds.description);
		description2 = row.findViewById(CommonIds.description2);
		icon = row.findViewById(CommonIds.icon);
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public TextView getTitle() {
		return title;
	}

	public TextView getDescription() {
		return description;
	}

	public TextView getDescription2() {
		return description2;
	}

	public ImageView getIcon() {
		return icon;
	}
}
