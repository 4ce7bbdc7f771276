/*
 * Parser with no site behind it: it returns null content and a null chapter list while still
 * marking chapters loaded and counting the request.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.util.List;

public class PlaceholderParser extends BaseSiteParser {
    @Override
    public String getContent(CrawlChapter crawlChapter) {
        return null;
    }

    @Override
    public List<CrawlChapter> getChapters() {
        chaptersLoaded = 1;
        chapterRequests++;
        return null;
    }
}
