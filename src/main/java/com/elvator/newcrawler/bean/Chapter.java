package com.elvator.newcrawler.bean;

/**
 * Chapter rules of a site: list selects the entries on the chapters page, name and url are read
 * per entry, content reads the chapter text, and clean is a JSON object of literal replacements
 * applied to that text.
 */
public class Chapter {
	private String list;
	private String name;
	private String url;
	private String content;
	private String clean;

	public String getClean() {
		return clean;
	}

	public String getContent() {
		return content;
	}

	public String getList() {
		return list;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setClean(String clean) {
		this.clean = clean;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setList(String list) {
		this.list = list;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
