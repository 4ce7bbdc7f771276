/*
 * Category list entry labelled by its name, described by the count of novels updated today, and
 * spoken as both joined by a comma.
 */
package com.elvator.dmbook.bean;

import com.elvator.support.ui.BeanListItem;

public class Category extends BeanListItem {
    private int id;
    private String name;
    private String alias;
    private int novelToday;

	public String getAlias() {
		return alias;
	}

	@Override
	protected String getDescription() {
		return "今日更新：" + novelToday;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return name;
	}

	public String getName() {
		return name;
	}

	public int getNovelToday() {
		return novelToday;
	}

	@Override
	protected String getSpeakString() {
		// For example, name X with novelToday 3 is spoken as X, a comma, then the today-update
		// label and 3.
		return name + "," + getDescription();
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNovelToday(int novelToday) {
		this.novelToday = novelToday;
	}
}
