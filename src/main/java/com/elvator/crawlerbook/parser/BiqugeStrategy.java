/*
 * Parses one site's book-info page into a chapter list and a chapter page into text. getContent
 * strips non-breaking-space entities and a readx script call from div#content and joins the pieces
 * between br tags. getChapters walks the dl under div#list and then updates the base loading
 * counters.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BiqugeStrategy extends BaseSiteParser {

    private Document document;

    @Override
    public String getContent(CrawlChapter chapter){
        Document doc = fetchDocument(chapter.getUrl());

        StringBuilder sb = new StringBuilder();
        // first() is null when div#content is absent, so a page without it throws
        // NullPointerException here.
        String content = doc.select("div#content").first().html().replace("&nbsp;", " ").replace("<script>readx();</script>","");

        String[] parts = content.split("<br>");

        for(int i = 0; i < parts.length; i++){
            // Pieces are appended with no separator, so the br breaks are dropped, e.g. 'a<br>b'
            // becomes 'ab'.
            sb.append(parts[i]);
        }

        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapters(){
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = document == null ? fetchDocument(novel.getbInfoUrl()) : document;

        Element box = doc.select("div.box_con > div#list > dl").first();

        Elements dds = box.children();
        for(Element dd : dds){
            if(dd.tagName().equals("dt")){
                //dl中可能有多个dt,只保留最后一个dt之后的章节
                arrayList.clear();
                continue;
            }

            CrawlChapter crawlchapter = new CrawlChapter();
            Element a = dd.child(0);
            crawlchapter.setName(a.text());
            crawlchapter.setUrl(a.absUrl("href"));
            arrayList.add(crawlchapter);
        }

        chaptersLoaded = 1;
        chapterRequests++;
        return arrayList;
    }

}
