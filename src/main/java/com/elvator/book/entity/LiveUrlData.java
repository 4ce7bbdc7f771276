package com.elvator.book.entity;

import java.util.Map;

/**
 * One playable or downloadable link of a source item. For an indirect source the server puts a
 * JSON-encoded RequestBean in url, which is resolved into the real link.
 */
public class LiveUrlData {
	private String name;
	private String url;
	private String playUrl;
	private Map<String, String> header;

	public LiveUrlData() {
	}

	public LiveUrlData(String name, String url, String playUrl, Map<String, String> header) {
		this.name = name;
		this.url = url;
		this.playUrl = playUrl;
		this.header = header;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public String getName() {
		return name;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
