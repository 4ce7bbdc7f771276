/*
 * A list entry for a saved span of book text, given by start and end offsets with an optional
 * note. The span's text is read lazily and cached, and whether a note exists decides what the list
 * shows, speaks and filters on. Entries sort by start offset.
 */
package com.elvator.book;

import android.text.TextUtils;

import com.elvator.common.ListItem;

public class Bookmark extends ListItem {
	
	private int id;
	
	private int startPos;
	
	private int endPos;
	
	private String note;

	private String text;

	public Bookmark(){}
	
	public Bookmark(int id, int startPos, int endPos, String note) {
		this.id = id;
		this.startPos = startPos;
		this.endPos = endPos;
		this.note = note;
	}
	
	/**
	 * Returns at most the first 15 characters of the loaded text, or null until loadText has run.
	 */
	private String getPreview() {
		if (text != null && text.length() > 15) {
			return text.substring(0, 15);
		}
		return text;
	}
	
	public String getNote() {
		return note;
	}

	/**
	 * Reads only once, so later calls keep the cached text even when given another reader.
	 */
	public void loadText(PageReader pageReader) {
		if (text != null) {
			return;
		}
		text = pageReader.readText(startPos, endPos);
	}

	public boolean matches(String filterString) {
		boolean matches = false;
		if (!TextUtils.isEmpty(text)) {
			matches = text.contains(filterString);
		}
		if (!matches && !TextUtils.isEmpty(note)) {
			matches = note.contains(filterString);
		}
		return matches;
	}

	public String getText() {
		return text;
	}
	
	public void setNote(String note) {
		this.note = note;
	}

	public boolean hasNote() {
		return !TextUtils.isEmpty(note);
	}

	@Override
	public int compareTo(Object another) {
		Bookmark anotherBookmark = (Bookmark)another;
		return startPos - anotherBookmark.getStartPos();
	}

	@Override
	protected String getDescription() {
		if (hasNote()) {
			return getPreview();
		}
		else {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		if (hasNote()) {
			return note;
		}
		else {
			return getPreview();
		}
	}

	@Override
	protected String getSpeakString() {
		if (hasNote()) {
			return note + "。\n" + getPreview();
		}
		else {
			return getPreview();
		}
	}

	public int getStartPos() {
		return startPos;
	}
}
