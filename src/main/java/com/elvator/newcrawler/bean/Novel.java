/*
 * Plain mutable record of a novel from a source site. It has an int id and sid, and every other
 * attribute, including the page count, is held as a String. SourceSite keeps a list of these and
 * finds one by comparing its id with a category's nid.
 */
package com.elvator.newcrawler.bean;

/**
 * Unlike CrawlNovel, this class does not extend ListItem, so it carries no display or speech text
 * of its own.
 */
public class Novel {
    /**
     * Key used by SourceSite.getNoveByCate. When several novels share an id, the one earliest in
     * the list is returned.
     */
    private int id;
    private String name;
    private String author;
    private String intro;
    private String type;
    private String status;
    private String lastUpdate;
    private String lastChapter;
    private String infoUrl;
    private String chaptersUrl;
    private String wordsCount;
    private int sid;
    /**
     * Kept as text, so any arithmetic on the page count needs parsing by the caller.
     */
    private String totalPage;
    private String list;
    private String remark;
    private String pageUrl;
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

    public int getId() {
        return id;
    }

    public String getInfoUrl() {
        return infoUrl;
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

    public String getList() {
        return list;
    }

    public String getName() {
        return name;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getRemark() {
        return remark;
    }

    public int getSid() {
        return sid;
    }

    public String getStatus() {
        return status;
    }

    public String getTotalPage() {
        return totalPage;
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

    public void setId(int id) {
        this.id = id;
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

    public void setList(String list) {
        this.list = list;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWordsCount(String wordsCount) {
        this.wordsCount = wordsCount;
    }
}
