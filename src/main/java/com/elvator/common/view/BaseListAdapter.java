/*
 * Bridges BaseAdapter's getView to a five-argument variant, deriving highlight from the parent
 * list's selectedPosition and passing false for softHighlight.
 */
package com.elvator.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 适配器：getView 多带两个参数，highlight 表示该行是 CommonGestureListView 的当前行。
 */
public abstract class BaseListAdapter extends BaseAdapter {
	public abstract View getView(int position, boolean highlight, View convertView, ViewGroup parent,
			boolean softHighlight);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any other kind of parent gets no highlight.
		boolean highlight = parent instanceof CommonGestureListView
				&& ((CommonGestureListView) parent).selectedPosition == position;
		return getView(position, highlight, convertView, parent, false);
	}
}
