package com.elvator.newcrawler.bean;

/**
 * Download-page rules: list selects the download lines, name and url are read per line, and a set
 * suffix overrides the one guessed from the URL.
 */
public class Download {
	private String list;
	private String name;
	private String url;
	private String suffix;

	public String getList() {
		return list;
	}

	public String getName() {
		return name;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getUrl() {
		return url;
	}

	public void setList(String list) {
		this.list = list;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
