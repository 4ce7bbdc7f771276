package com.elvator.newcrawler.bean;

/**
 * A download line found on a novel's download page, shown and spoken by its name, as a chapter is.
 */
public class CrawlDownload extends CrawlChapter {
}
