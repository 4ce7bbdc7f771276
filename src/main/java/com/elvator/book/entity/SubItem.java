/*
 * A leaf entry carrying an id, flag data, a resource id and method and source strings. Both the
 * displayed label and the spoken text come from getItem, which prefers title over subName.
 */
package com.elvator.book.entity;

import android.text.TextUtils;

import com.elvator.common.ListItem;

public class SubItem extends ListItem {
	private int id;

	private String flagUrl;

	private String flag;

	private String subName;

	private String title;

	private String methodType;

	private int resId;
	private String sourceType;

	public String getFlag() {
		return flag;
	}

	public String getFlagUrl() {
		return flagUrl;
	}

	public int getId() {
		return id;
	}

	// falls back to subName when there is no title
	@Override
	protected String getItem() {
		// TextUtils.isEmpty treats null and "" alike, so an empty title also falls back. The
		// result is null when both title and subName are null.
		return TextUtils.isEmpty(title) ? subName : title;
	}

	public String getMethodType() {
		return methodType;
	}

	public int getResId() {
		return resId;
	}

	public String getSourceType() {
		return sourceType;
	}

	@Override
	protected String getSpeakString() {
		// Delegates so the spoken text always matches the displayed label.
		return getItem();
	}

	public String getSubName() {
		return subName;
	}

	public String getTitle() {
		return title;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setFlagUrl(String flagUrl) {
		this.flagUrl = flagUrl;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
