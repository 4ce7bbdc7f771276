/*
 * A chapter list entry with a fixed start position and a title; the title is both the displayed
 * text and the spoken text.
 */
package com.elvator.book;

import com.elvator.common.ListItem;

public class ChapterItem2 extends ListItem {
    private final int startPos;
    private final String title;

    public ChapterItem2(int startPos, String title) {
        this.startPos = startPos;
        this.title = title;
    }

    @Override
    protected String getItem() {
        return title;
    }

    @Override
    protected String getSpeakString() {
        return title;
    }

    public int getStartPos() {
        return startPos;
    }
}
