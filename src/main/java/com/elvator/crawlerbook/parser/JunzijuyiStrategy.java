/*
 * Reads one site: chapter text is the text of the first p.Book_Text, and the chapter list is every
 * link under dl.book_list on the book-info page, with each name and URL logged. getChapters then
 * updates the base loading counters.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JunzijuyiStrategy extends BaseSiteParser {

    @Override
    public String getContent(CrawlChapter crawlChapter){
        Document doc = fetchDocument(crawlChapter.getUrl());

        // text() returns whitespace-normalised text, so markup line breaks are not kept; a page
        // without p.Book_Text makes first() null and this throws.
        String content = doc.select("p.Book_Text").first().text();

        Log.d(content);
        return content;
    }

    @Override
    public List<CrawlChapter> getChapters(){
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = fetchDocument(novel.getbInfoUrl());
        // The list is read from bInfoUrl, not from lastChapterUrl as most other parsers do.
        Elements links = doc.select("dl.book_list > dd > a");

        for(Element e : links){
            CrawlChapter crawlchapter = new CrawlChapter();
            //获取章节名
            String name = e.text();
            crawlchapter.setName(name);
            Log.d(name);

            //获取章节url
            String url = e.absUrl("href");
            crawlchapter.setUrl(url);
            Log.d(url);
            arrayList.add(crawlchapter);
        }
        for(CrawlChapter chapter : arrayList){
            Log.d("-------chapter name:"+chapter.getName());
        }
        chaptersLoaded = 1;
        chapterRequests++;
        return arrayList;
    }
}
