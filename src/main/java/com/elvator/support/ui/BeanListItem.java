/*
 * Adds only a public no-argument constructor to ListItem.
 */
package com.elvator.support.ui;

import com.elvator.common.ListItem;

/** 以列表行显示的 JSON 数据对象. */
public abstract class BeanListItem extends ListItem {
	public BeanListItem() {
	}
}
