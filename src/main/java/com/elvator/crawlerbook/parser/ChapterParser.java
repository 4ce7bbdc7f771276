/*
 * Contract each site parser meets: list a novel's chapters, then fetch one chapter's text.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.io.IOException;
import java.util.List;

/**
 * 爬取章节解析器
 */
public interface ChapterParser {
    List<CrawlChapter> getChapters();
    String getContent(CrawlChapter chapter) throws IOException;
}
