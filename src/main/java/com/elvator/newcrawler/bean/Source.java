package com.elvator.newcrawler.bean;

/**
 * The site of a rule set: its id, its name and the charset of its pages.
 */
public class Source {
	private int id;
	private String name;
	private String encode;

	public String getEncode() {
		return encode;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
