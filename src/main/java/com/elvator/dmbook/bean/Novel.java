/*
 * Holds a novel's metadata and renders it as a list entry. The label gives name, author and a
 * finished or ongoing tag, the description gives the latest chapter and the update day, and speech
 * joins the two.
 */
package com.elvator.dmbook.bean;

import com.elvator.common.ListItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Novel extends ListItem {
	private int id;
    private int temperature;
    private long size;
    private int chapterCount;
    private int characterCount;
    private Chapter lastChapter;
    private String name;
    private String pinyin;
    private String author;
    private String downloadUrl;
    private String keywords;
    private String intro;
    private boolean finished;
    private Date lastUpdate;
    private String url;
    
	/**
	 * One formatter shared by every instance; Locale.ENGLISH keeps the day text in ASCII digits
	 * whatever the device locale.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

	public Novel() {
		super();
	}
	
	public String getAuthor() {
		return author;
	}

	public int getChapterCount() {
		return chapterCount;
	}

	public int getCharacterCount() {
		return characterCount;
	}

	@Override
	protected String getDescription() {
		// Each part is added only when its value is present, so with neither the result is empty.
		// The latest-chapter part ends in a full-width comma placed before the date part.
		StringBuilder sb = new StringBuilder();
		if (lastChapter != null)
			sb.append("最新章节：").append(lastChapter.getName()).append("，");

		if (lastUpdate != null)
			sb.append("更新时间：").append(sdf.format(lastUpdate));
		return sb.toString();
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public int getId() {
		return id;
	}

	public String getIntro() {
		return intro;
	}


	@Override
	protected String getItem() {
		// For example, name N, author W and not finished gives N-W[连载中]; a null author prints as
		// null.
		return name + "-" + author + "[" + (finished ? "完结" : "连载中") + "]";
	}

	public String getKeywords() {
		return keywords;
	}

	public Chapter getLastChapter() {
		return lastChapter;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public String getName() {
		return name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public long getSize() {
		return size;
	}

	@Override
	protected String getSpeakString() {
		// The label and description are joined with a full-width comma even when getDescription is
		// empty, so the spoken text can end in that comma.
		return getItem() + "，" + getDescription();
	}

	public int getTemperature() {
		return temperature;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setChapterCount(int chapterCount) {
		this.chapterCount = chapterCount;
	}

	public void setCharacterCount(int characterCount) {
		this.characterCount = characterCount;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}


	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setLastChapter(Chapter lastChapter) {
		this.lastChapter = lastChapter;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}
