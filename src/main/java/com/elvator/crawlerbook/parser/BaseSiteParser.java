/*
 * Shared base for the site parsers: it fetches pages with jsoup and keeps the paging and
 * chapter-loading state that subclasses read and update. switchCategory and switchNovel reset that
 * state when the target changes and report whether another load should go ahead. Subclasses set
 * chaptersLoaded to 1 and increment chapterRequests after each chapter fetch.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlNovel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import lombok.SneakyThrows;

public abstract class BaseSiteParser implements ChapterParser{

    //书名和章节列表url
    protected CrawlNovel novel;

    //最近一次爬取列表时的页码
    protected int page = 1;
    //上次爬取列表小说总页数
    protected int lastPage;

    protected String keyword;            //搜索关键字
    //章节列表加载后置为1,切换小说时清零
    protected int chaptersLoaded;
    //章节列表加载次数
    protected int chapterRequests = 1;
    protected int category;        //上一次获取分类

    /**
     * A checked IOException from the jsoup request escapes undeclared through SneakyThrows; every
     * fetch uses one fixed user agent and a 15-second timeout.
     */
    @SneakyThrows
    public Document fetchDocument(String url) {
        return Jsoup.connect(url)
                .userAgent("Mozilla/5.0 (Windows NT 5.1; U; zh-cn; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6 Opera 10.70")
                .timeout(15000).get();
    }

    //切换分类时重置页码,返回是否还有可加载的页
    public boolean switchCategory(int category) {
        if (category != this.category) {
            this.category = category;
            page = 1;
            lastPage = 0;
        }
        // lastPage 0 means no page count is known yet, so loading is allowed; e.g. lastPage 3 with
        // page 4 returns false.
        if (lastPage == 0 || lastPage >= page) {
            return true;
        }
        return false;
    }

    //切换小说时重置章节加载状态
    public boolean switchNovel(CrawlNovel novel) {
        if (!novel.equals(this.novel)) {
            this.novel = novel;
            chaptersLoaded = 0;
            chapterRequests = 1;
        }
        // After one chapter fetch chaptersLoaded is 1 and chapterRequests is 2, so this returns
        // false until a different novel resets them.
        if (chaptersLoaded == 0 || chaptersLoaded >= chapterRequests) {
            return true;
        }
        return false;
    }

    //正在阅读的小说
    public CrawlNovel getNovel() {
        return novel;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public void setNovel(CrawlNovel novel) {
        this.novel = novel;
    }

    public void setKeyword(String keyword) {
        page = 1;
        this.keyword = keyword;
    }
}
