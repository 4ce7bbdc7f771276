/*
 * Holds one crawled novel's listing data as strings and turns it into list text through three
 * ListItem overrides. getItem builds the title line from name, author and status, getDescription
 * joins whichever of latest chapter, update time and intro are non-null, and getSpeakString
 * combines the two with a full-width comma. These builders treat only null as absent, so an empty
 * string still produces its label.
 */
package com.elvator.newcrawler.bean;

import com.elvator.common.ListItem;

public class CrawlNovel extends ListItem{
    private String name;
    private String author;
    // 简介
    private String intro;
    private String type;
    private String status;
    private String lastUpdate;
    private String lastChapter;
    private String infoUrl;
    private String wordsCount;
    private String chaptersUrl;
    private String downloadUrl;

    public String getAuthor() {
        return author;
    }

    public String getChaptersUrl() {
        return chaptersUrl;
    }

    /**
     * Each present part is prefixed by its label, and a full-width comma goes before it only when
     * the builder already holds text. Example: lastChapter "第10章", lastUpdate null and intro "好书"
     * give "最新章节：第10章，简介：好书". With all three null the result is null rather than an empty string.
     */
    @Override
    protected String getDescription() {
        StringBuilder builder = new StringBuilder();
        if (lastChapter != null) {
            builder.append("最新章节：");
            builder.append(lastChapter);
        }
        if (lastUpdate != null) {
            if (builder.length() > 0) {
                builder.append("，");
            }
            builder.append("更新时间：");
            builder.append(lastUpdate);
        }
        if (intro != null) {
            if (builder.length() > 0) {
                builder.append("，");
            }
            builder.append("简介：");
            builder.append(intro);
        }
        return builder.length() > 0 ? builder.toString() : null;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * Example: name "甲", author "乙" and status "连载" give "甲-乙[连载]". A null author drops the dash,
     * and a null status drops the brackets.
     */
    @Override
    protected String getItem() {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        if (author != null) {
            builder.append("-");
            builder.append(author);
        }
        if (status != null) {
            builder.append("[");
            builder.append(status);
            builder.append("]");
        }
        return builder.toString();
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

    /**
     * getDescription is built twice here, once for the null check and once for the text. When it
     * is null, only the title line is returned.
     */
    @Override
    protected String getSpeakString() {
        if (getDescription() != null) {
            return getItem() + "，" + getDescription();
        } else {
            return getItem();
        }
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

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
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
