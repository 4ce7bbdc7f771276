/*
 * Holds one rule string per novel field read from a detail page: name, author, type, introduction,
 * last update, word count, latest chapter, status, and the chapter-list and download addresses. It
 * is a plain bean where each getter returns what its setter stored, and an unset rule stays null.
 */
package com.elvator.newcrawler.bean;

/**
 * Rules ("selector、mode") that read a novel's fields from its detail page.
 */
public class NovelInfo {
	private String name;
	private String author;
	private String type;
	private String intro;
	/**
	 * lastUpdate and wordsCount hold rules like the other fields, not a date or a number.
	 */
	private String lastUpdate;
	private String wordsCount;
	private String lastChapter;
	private String status;
	private String chaptersUrl;
	private String downloadUrl;

	public String getAuthor() {
		return author;
	}

	public String getChaptersUrl() {
		return chaptersUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getIntro() {
		return intro;
	}

	public String getLastChapter() {
		return lastChapter;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public String getWordsCount() {
		return wordsCount;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setChaptersUrl(String chaptersUrl) {
		this.chaptersUrl = chaptersUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setLastChapter(String lastChapter) {
		this.lastChapter = lastChapter;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWordsCount(String wordsCount) {
		this.wordsCount = wordsCount;
	}
}
