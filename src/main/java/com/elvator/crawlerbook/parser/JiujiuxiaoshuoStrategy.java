/*
 * Reads one site whose chapters are numbered pages: getChapters turns the page count on the
 * last-chapter URL's page into one entry per page, and getContent joins a page's paragraphs.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JiujiuxiaoshuoStrategy extends BaseSiteParser {
    @Override
    public String getContent(CrawlChapter crawlChapter){
        Document doc = fetchDocument(crawlChapter.getUrl());

        Elements lines = doc.select("div.view_content > div#view_content_txt > p");

        StringBuilder sb = new StringBuilder();
        for(Element p : lines){
            // Each paragraph's text is followed by a newline, so paragraphs stay on separate
            // lines.
            sb.append(p.text()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapters(){
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        String url = novel.getLastChapterUrl();
        Document doc = fetchDocument(url);
        Elements pageInfo = doc.select("div.view_page > b");
        // The second b element under div.view_page holds the page count; fewer than two b elements
        // throws IndexOutOfBoundsException.
        int pageCount = Integer.valueOf(pageInfo.get(1).text());

        for(int i = 1; i <= pageCount; i++){
            CrawlChapter crawlchapter = new CrawlChapter();
            crawlchapter.setName(String.valueOf(i));
            // Each URL replaces every occurrence of '1.html' in the start URL, e.g. .../1.html
            // with i=3 becomes .../3.html; the name is just the page number.
            crawlchapter.setUrl(url.replace("1.html", i+".html"));

            arrayList.add(crawlchapter);
        }

        chaptersLoaded = 1;
        chapterRequests++;
        return arrayList;
    }

}
