/*
 * Wraps a book file entry (name, path, progress and current page) as a list item. BookApplication
 * stores lists of these as fastjson text under BookList, and the converting constructor turns old
 * config entries into this form. Getters marked serialize=false serve the list display and speech
 * and stay out of that JSON.
 */
package com.elvator.book;

import com.alibaba.fastjson.annotation.JSONField;

import com.elvator.common.ListItem;

public class BookListItemWrap extends ListItem {
    String bookName;
    int currentPageNumber;
    /**
     * Starts at -1 until setCountTotalPage assigns a count.
     */
    int countTotalPage = -1;
    String pathName;
    long progress;

    public BookListItemWrap() {
    }

    public BookListItemWrap(String bookName, String pathName, long progress, int currentPageNumber) {
        this.bookName = bookName;
        this.pathName = pathName;
        this.progress = progress;
        this.currentPageNumber = currentPageNumber;
    }

    public BookListItemWrap(BookList.BookFileItem bookFileItem) {
        this.bookName = bookFileItem.fileName;
        this.pathName = bookFileItem.filePath;
        // The old entry's timestamp becomes progress and its fileType becomes currentPageNumber.
        this.progress = bookFileItem.timestamp;
        this.currentPageNumber = bookFileItem.fileType;
    }

    public String getBookName() {
        return this.bookName;
    }

    public int getCountTotalPage() {
        return this.countTotalPage;
    }

    public int getCurrentPageNumber() {
        return this.currentPageNumber;
    }

    @Override
    @JSONField(serialize = false)
    protected String getDescription() {
        return "";
    }

    @Override
    @JSONField(serialize = false)
    protected int getIconResourceId() {
        return R.drawable.icon_book;
    }

    @Override
    @JSONField(serialize = false)
    protected String getItem() {
        return this.bookName;
    }

    public String getPathName() {
        return this.pathName;
    }

    public long getProgress() {
        return this.progress;
    }

    @Override
    @JSONField(serialize = false)
    protected String getSpeakString() {
        String name = this.bookName;
        // Cuts the last four characters, so "story.txt" gives "story" but "book.epub" gives
        // "book."; a name shorter than four characters throws StringIndexOutOfBoundsException.
        return name.substring(0, name.length() - 4);
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setCountTotalPage(int countTotalPage) {
        this.countTotalPage = countTotalPage;
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        this.currentPageNumber = currentPageNumber;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
