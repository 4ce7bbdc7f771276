package com.elvator.newcrawler.bean;

/**
 * A chapter read from a site's chapters page: the same name and address as the crawler's.
 */
public class CrawlChapter extends com.elvator.crawlerbook.bean.CrawlChapter {
}
