package com.elvator.crawlerbook.bean;

import com.alibaba.fastjson.annotation.JSONField;

import com.elvator.common.ListItem;

/**
 * A chapter found by a site parser, shown and spoken by its name.
 */
public class CrawlChapter extends ListItem {
	private String name;
	private String url;

	@Override
	@JSONField(serialize = false)
	protected String getItem() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
