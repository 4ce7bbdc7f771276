/*
 * Holds one book category as a list item: a name, a book count and a list of strings. The name
 * serves as both the displayed item text and the spoken text.
 */
package com.elvator.book.zssqbook.entity;

import com.elvator.common.ListItem;

import java.util.List;

public class BookSortBean extends ListItem {
    private int bookCount;
    private List<String> mins;
    private String name;

    public int getBookCount() {
        return this.bookCount;
    }

    @Override
    protected String getDescription() {
        // A category has no description line.
        return null;
    }

    @Override
    protected String getItem() {
        return this.name;
    }

    public List<String> getMins() {
        return this.mins;
    }

    public String getName() {
        return this.name;
    }

    @Override
    protected String getSpeakString() {
        return getItem();
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public void setMins(List<String> mins) {
        this.mins = mins;
    }

    public void setName(String name) {
        this.name = name;
    }
}
