/*
 * Groups everything held for one source site: its Source descriptor, its category and novel lists,
 * and its NovelInfo, Chapter and Download settings. In a list it shows and speaks the source's
 * name.
 */
package com.elvator.newcrawler.bean;

import com.elvator.common.ListItem;

import java.util.List;

public class SourceSite extends ListItem {
    private Source source;
    private List<Cate> cates;
    private List<Novel> novels;
    private NovelInfo novelInfo;
    private Chapter chapter;
    private Download download;

    public List<Cate> getCates() {
        return cates;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public Download getDownload() {
        return download;
    }

    /**
     * Display text and speech text both read the source name, so a source must be set before the
     * item is shown.
     */
    @Override
    protected String getItem() {
        return source.getName();
    }

    /**
     * Scans novels in order and returns the first one whose id equals cate.getNid(). It returns
     * null when none matches, including when the list is empty.
     */
    public Novel getNoveByCate(Cate cate) {
        for (Novel novel : novels) {
            if (cate.getNid() == novel.getId()) {
                return novel;
            }
        }
        return null;
    }

    public NovelInfo getNovelInfo() {
        return novelInfo;
    }

    public List<Novel> getNovels() {
        return novels;
    }

    public Source getSource() {
        return source;
    }

    @Override
    protected String getSpeakString() {
        return source.getName();
    }

    public void setCates(List<Cate> cates) {
        this.cates = cates;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public void setDownload(Download download) {
        this.download = download;
    }

    public void setNovelInfo(NovelInfo novelInfo) {
        this.novelInfo = novelInfo;
    }

    public void setNovels(List<Novel> novels) {
        this.novels = novels;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
