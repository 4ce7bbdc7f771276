package com.elvator.newcrawler.bean;

import com.alibaba.fastjson.annotation.JSONField;

import com.elvator.common.ListItem;

/**
 * A category of a site, shown and spoken by its name. url may hold "${page}" and, for the search
 * category, "${keyword}"; nid names the novel-list rule; requestMethod "post" sends the query
 * string as the body.
 */
public class Cate extends ListItem {
	private String name;
	private String url;
	private int nid;
	private boolean search;
	private String requestMethod;

	@Override
	@JSONField(serialize = false)
	protected String getItem() {
		return name;
	}

	public String getName() {
		return name;
	}

	public int getNid() {
		return nid;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSearch() {
		return search;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
