package com.elvator.book;

import com.alibaba.fastjson.annotation.JSONField;

import com.elvator.common.ListItem;

public class BookListItemWrap extends ListItem {
    String bookName;
    int currentPageNumber;
    /**
     * Stays -1 until setCountTotalPage runs. fastjson keeps it when the stored JSON lacks the
     * field.
     */
    int countTotalPage = -1;
    String pathName;
    long progress;

    public BookListItemWrap() {
    }

    public BookListItemWrap(String str, String str2, long j, int i) {
        this.bookName = str;
        this.pathName = str2;
        this.progress = j;
        this.currentPageNumber = i;
    }

    /**
     * Fills currentPageNumber from the legacy record's fileType and progress from its timestamp.
     */
    public BookListItemWrap(BookList.BookFileItem bookFileItem) {
        this.bookName = bookFileItem.fileName;
        this.pathName = bookFileItem.filePath;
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

    /**
     * Excluded from fastjson output, so only the book fields are stored.
     */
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
        // Drops the last four characters, assuming a four-character extension. A name shorter than
        // that throws.
        String str = this.bookName;
        return str.substring(0, str.length() - 4);
    }

    public void setBookName(String str) {
        this.bookName = str;
    }

    public void setCountTotalPage(int i) {
        this.countTotalPage = i;
    }

    public void setCurrentPageNumber(int i) {
        this.currentPageNumber = i;
    }

    public void setPathName(String str) {
        this.pathName = str;
    }

    public void setProgress(long j) {
        this.progress = j;
    }
}
