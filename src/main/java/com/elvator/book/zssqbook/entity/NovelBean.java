/*
 * Holds one novel entry, deserialized with fastjson, and builds the item, description and spoken
 * text that a list shows for it. The spoken text joins the item and the description, so a change
 * to either one also changes what is read aloud.
 */
package com.elvator.book.zssqbook.entity;

import com.alibaba.fastjson.annotation.JSONField;

import com.elvator.common.ListItem;

public class NovelBean extends ListItem {
    private String author;
    /**
     * The JSON key is "_id", not "id".
     */
    @JSONField(name = "_id")
    private String id;
    private String lastChapter;
    private boolean moreSource;
    private String shortIntro;
    private String title;

    public String getAuthor() {
        return this.author;
    }

    /**
     * Joins whichever of lastChapter and shortIntro are non-null, adding a Chinese comma between
     * them only when both exist. With both null the result is an empty string.
     */
    @Override
    protected String getDescription() {
        StringBuilder sb = new StringBuilder();
        if (this.lastChapter != null) {
            sb.append("最新章节：");
            sb.append(this.lastChapter);
        }
        if (this.shortIntro != null) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append("简介：");
            sb.append(this.shortIntro);
        }
        return sb.toString();
    }

    public String getId() {
        return this.id;
    }

    @Override
    protected String getItem() {
        // The author is appended after a dash only when it is non-null, so title A with author B
        // gives "A-B" and title A alone gives "A".
        StringBuilder sb = new StringBuilder();
        sb.append(this.title);
        if (this.author != null) {
            sb.append("-");
            sb.append(this.author);
        }
        return sb.toString();
    }

    public String getLastChapter() {
        return this.lastChapter;
    }

    public String getShortIntro() {
        return this.shortIntro;
    }

    @Override
    protected String getSpeakString() {
        // With both description fields null this ends in a trailing comma, because getDescription
        // returns an empty string.
        return getItem() + "，" + getDescription();
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isMoreSource() {
        return this.moreSource;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public void setMoreSource(boolean moreSource) {
        this.moreSource = moreSource;
    }

    public void setShortIntro(String shortIntro) {
        this.shortIntro = shortIntro;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
