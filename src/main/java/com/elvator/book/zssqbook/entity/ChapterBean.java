package com.elvator.book.zssqbook.entity;

import com.alibaba.fastjson.annotation.JSONField;

import com.elvator.common.ListItem;

/**
 * A chapter of the chapter package: shown and spoken by its title; link names the chapter text.
 */
public class ChapterBean extends ListItem {
	private String title;
	private String link;

	@Override
	@JSONField(serialize = false)
	protected String getItem() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getTitle() {
		return title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
