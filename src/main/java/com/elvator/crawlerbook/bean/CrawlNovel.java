/*
 * Holds one crawled novel's metadata as strings filled in through setters, and renders it as a
 * list entry for the ListItem base class. getItem builds the title line from name, author and
 * status. getDescription joins whichever detail fields are set. getSpeakString combines the title
 * line and the details into one string.
 */
package com.elvator.crawlerbook.bean;

import com.elvator.common.ListItem;

public class CrawlNovel extends ListItem {
	private String origin;
	
    private String novelName;

    private String author;

    private String type;

    private String status;

    private String wordsCount;

    private String lastChapter;

    private String downloadUrl;
    
    private String bInfoUrl;
    
    private String lastUpdate;
    
    private String intro;
    
    private String lastChapterUrl;
    
    /**
     * Only stored and read here; nothing in this class sets or checks it.
     */
    private boolean hasNovelInfos;
    
    /**
     * True when status contains either completion marker. If status was never set, calling
     * contains on null throws NullPointerException.
     */
    public boolean finish(){
    	return status.contains("完结") || status.contains("完成");
    }
    
	public String getAuthor() {
		return author;
	}

	@Override
	protected String getDescription() {
		// Each present field adds a labelled part, and a separator goes in only when text already
		// exists. For example, with only lastUpdate "X" and intro "Y" set the result is
		// "更新时间：X，简介：Y".
		StringBuilder builder = new StringBuilder();
		if (lastChapter != null) {
			builder.append("最新章节：").append(lastChapter);
		}
		if (lastUpdate != null) {
			if (builder.length() > 0) {
				builder.append("，");
			}
			builder.append("更新时间：").append(lastUpdate);
		}
		if (intro != null) {
			if (builder.length() > 0) {
				builder.append("，");
			}
			builder.append("简介：").append(intro);
		}
		// Returns null rather than an empty string when none of the three fields is set, which is
		// how getSpeakString knows to add nothing.
		return builder.length() > 0 ? builder.toString() : null;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getIntro() {
		return intro;
	}

	@Override
	protected String getItem() {
		StringBuilder builder = new StringBuilder();
		// novelName is appended without a null check, so an unset name shows as "null". With name
		// "A", author "B" and status "连载" the result is "A-B[连载]".
		builder.append(novelName);
		if (author != null) {
			builder.append("-").append(author);
		}
		if (status != null) {
			builder.append("[").append(status).append("]");
		}
		return builder.toString();
	}
	
	public String getLastChapter() {
		return lastChapter;
	}

	public String getLastChapterUrl() {
		return lastChapterUrl;
	}
	
	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getNovelName() {
		return novelName;
	}

	public String getOrigin() {
		return origin;
	}
	
	@Override
	protected String getSpeakString() {
		String description = getDescription();
		if(description != null)
			return getItem() + "，" + description;
		else
			return getItem();
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		// An unset type is reported as "未知" rather than null.
		return type == null ? "未知" : type;
	}

	public String getWordsCount() {
		return wordsCount;
	}

	public String getbInfoUrl() {
		return bInfoUrl;
	}

	public boolean isHasNovelInfos() {
		return hasNovelInfos;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setHasNovelInfos(boolean hasNovelInfos) {
		this.hasNovelInfos = hasNovelInfos;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setLastChapter(String lastChapter) {
		this.lastChapter = lastChapter;
	}

	public void setLastChapterUrl(String lastChapterUrl) {
		this.lastChapterUrl = lastChapterUrl;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	public void setNovelName(String novelName) {
		this.novelName = novelName;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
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

	public void setbInfoUrl(String bInfoUrl) {
		this.bInfoUrl = bInfoUrl;
	}
	
	
}
