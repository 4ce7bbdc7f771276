/*
 * A list entry for a chapter title found at a character offset, shown and spoken as the trimmed
 * title.
 */
package com.elvator.book;

import com.elvator.common.ListItem;

public class ChapterItem extends ListItem {

	private int startPos;
	private String title;

	public ChapterItem(){};
	
	public ChapterItem(int id, int startPos, String title) {
		this.startPos = startPos;
		this.title = title;
	}
	
	public ChapterItem(int startPos, String title) {
		this.startPos = startPos;
		this.title = title;
	}
	
	/**
	 * Trims surrounding whitespace for display, so a null title would throw here.
	 */
	@Override
	protected String getItem() {
		return title.trim();
	}

	public void setId(int id) {
	}

	@Override
	protected String getSpeakString() {
		return getItem();
	}

	public int getStartPos() {
		return startPos;
	}

	public String getTitle() {
		return title;
	}




}
