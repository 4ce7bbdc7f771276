/*
 * Chapter bean that fastjson fills through its setters when chapter-list replies are parsed; in
 * lists it is shown and spoken by its name alone.
 */
package com.elvator.dmbook.bean;

import com.elvator.common.ListItem;

public class Chapter extends ListItem {
	private int id;
    private String name;
    private long size;
    private Novel novel;
    private String url;
    private int num;
    private int characterCount;
	public int getCharacterCount() {
		return characterCount;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return name;
	}

	/**
	 * ChapterListFragment finds the reader's current chapter by calling equals on this name, so
	 * each chapter listed there needs a non-null name.
	 */
	public String getName() {
		return name;
	}

	public Novel getNovel() {
		return novel;
	}

	public int getNum() {
		return num;
	}

	public long getSize() {
		return size;
	}

	@Override
	protected String getSpeakString() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setCharacterCount(int characterCount) {
		this.characterCount = characterCount;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNovel(Novel novel) {
		this.novel = novel;
	}
	
	public void setNum(int num) {
		this.num = num;
	}
	
	public void setSize(long size) {
		this.size = size;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
