/*
 * Reads chapter text and the chapter list for one site, logging each extracted value. getContent
 * tries three container selectors in turn and drops two known ad lines. getChapters collects every
 * link under div#booktext from the page at the last-chapter URL and updates the base loading
 * counters.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DajiadushuyuanStrategy extends BaseSiteParser {

    @Override
    public String getContent(CrawlChapter crawlChapter){
        android.util.Log.e("Util_","[chapterContent]=====url:"+crawlChapter.getUrl());
        Document doc = fetchDocument(crawlChapter.getUrl());

        StringBuilder sb = new StringBuilder();
        Elements elements = doc.select("div#content");
        // Falls back to div#content1 and then div#center only while the previous selector matched
        // nothing; if all three are empty, first() is null and the remove call below throws.
        elements = elements.isEmpty() ? doc.select("div#content1") : elements;
        elements = elements.isEmpty() ? doc.select("div#center") : elements;
        Element content = elements.first();
        content.select("div").remove();
        String[] parts = content.html().replace("&nbsp;", " ").split("<br>");
        // Index 0 and index 2 are each compared only with their own marker text.
        for(int i = 0; i < parts.length; i++){
            //跳过第一段和第三段中的广告
            if(i == 0 && parts[i].contains("為您提供精彩小說閱讀。")
                    || i == 2 && parts[i].contains("跪求大家支持赞赏")){
            }
            else{
                sb.append(parts[i]);
            }
        }
        Log.d(sb.toString());
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapters(){
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = fetchDocument(novel.getLastChapterUrl());
        // Only links that sit directly in the li items of that ul are taken, in page order.
        Elements links = doc.select("div#booktext > ul > li > a");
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
