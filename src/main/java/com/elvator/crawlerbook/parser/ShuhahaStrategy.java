/*
 * Reads one site: chapter text is the normalised text of div#BookText, and the chapter list is
 * every link nested under div.insert_list on the last-chapter URL's page, each logged. getChapters
 * then updates the base loading counters.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShuhahaStrategy extends BaseSiteParser {

    @Override
    public String getContent(CrawlChapter crawlChapter){
        Document doc = fetchDocument(crawlChapter.getUrl());

        // If div#BookText is absent, first() is null and text() throws NullPointerException.
        String content = doc.select("div#BookText").first().text();

        Log.d(content);
        return content;
    }

    @Override
    public List<CrawlChapter> getChapters(){
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = fetchDocument(novel.getLastChapterUrl());
        // Only links wrapped in strong inside the list items count as chapters, in page order.
        Elements links = doc.select("div.insert_list > dl > dd > ul > li > strong > a");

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
