/*
 * Wraps one background music track (display name, file path and a local flag) as a list item.
 * BookApplication stores these as fastjson text in the shared preferences, and the converting
 * constructor turns entries of the old config file into this form. The getters marked
 * serialize=false feed the list display and speech but stay out of that JSON.
 */
package com.elvator.book;

import com.alibaba.fastjson.annotation.JSONField;

import com.elvator.common.ListItem;

public class BgMusicItemWrap extends ListItem {
    String BgMusicName;
    String pathName;
    boolean isLocal;

    public BgMusicItemWrap() {
    }

    public BgMusicItemWrap(String bgMusicName, String pathName, boolean isLocal) {
        this.BgMusicName = bgMusicName;
        this.pathName = pathName;
        this.isLocal = isLocal;
    }

    /**
     * Copies name, path and local flag from an old config entry; BookApplication.transferConfig
     * uses it during migration.
     */
    public BgMusicItemWrap(BookList.MusicFileItem musicFileItem) {
        this.BgMusicName = musicFileItem.fileName;
        this.pathName = musicFileItem.filePath;
        this.isLocal = musicFileItem.isLocal;
    }

    public String getBgMusicName() {
        return this.BgMusicName;
    }

    @Override
    @JSONField(serialize = false)
    protected String getDescription() {
        return "";
    }

    @Override
    @JSONField(serialize = false)
    protected int getIconResourceId() {
        return R.drawable.music_cover;
    }

    @Override
    @JSONField(serialize = false)
    protected String getItem() {
        return this.BgMusicName;
    }

    public String getPathName() {
        return this.pathName;
    }

    @Override
    @JSONField(serialize = false)
    protected String getSpeakString() {
        // Drops the extension from the last dot on; a name without one is spoken whole.
        String str = this.BgMusicName;
        int dot = str.lastIndexOf('.');
        // A dot at index 0 doesn't count, so "song.mp3" gives "song" while ".mp3" is spoken as
        // ".mp3".
        return dot > 0 ? str.substring(0, dot) : str;
    }

    public boolean isLocal() {
        return this.isLocal;
    }

    public void setBgMusicName(String bgMusicName) {
        this.BgMusicName = bgMusicName;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }
}
