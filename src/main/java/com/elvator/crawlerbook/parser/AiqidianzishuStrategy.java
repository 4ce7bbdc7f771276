/*
 * Site parser whose chapter and content lookups both return null; getChapters still marks the list
 * loaded and counts a request, as the other parsers do.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.util.List;

public class AiqidianzishuStrategy extends BaseSiteParser {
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
