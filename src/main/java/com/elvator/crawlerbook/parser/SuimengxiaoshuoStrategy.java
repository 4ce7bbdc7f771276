/*
 * Reads one site: getContent splits the div.box_box body on br tags and strips script blocks from
 * the outer parts. getChapters reads the list links from the book-info page and builds a wap URL
 * when a link has no absolute form, then updates the base loading counters.
 */
package com.elvator.crawlerbook.parser;

import android.text.TextUtils;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SuimengxiaoshuoStrategy extends BaseSiteParser {
    private Document document;

    private String urlPrefix = "";


    @Override
    public String getContent(CrawlChapter crawlChapter){
        Document doc = fetchDocument(crawlChapter.getUrl());

        StringBuilder sb                = new StringBuilder();                //拿到内容的stringbuilder
        Element box = doc.select("div.Con.box_con > div.box_box").first();//正文所在div
        String[] parts                         = box.html()                 //拿每一段内容放在数组里
                .replace("&nbsp;", " ")//替换掉&nbsp为空格
                .split("<br>");//以<br>分割,拿到的是每一段内容数组

        for(int i = 0; i < parts.length; i++){

            String part = parts[i];

            //如果是第一段或者是最后一段,用正则删除其中的script
            part = (i == 0 || i == parts.length - 1) ? part.replaceAll("\\<script.+\\<\\/script\\>", "") : part;

            sb.append(part);
        }
        Log.d(sb.toString());
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapters(){
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = document == null ? fetchDocument(novel.getbInfoUrl()) : document;
        Elements links = doc.select("div.list_box > ul > li > a");
        for(Element e : links){
            CrawlChapter crawlChapter = new CrawlChapter();
            //获取章节名
            String name = e.text();
            crawlChapter.setName(name);
            Log.d(name);

            //获取章节url
            String url = e.absUrl("href");
            // absUrl returns an empty string when the href cannot be resolved, so the raw href is
            // appended to the fixed wap address and urlPrefix instead.
            if(TextUtils.isEmpty(url)){
                url = "http://m.suimeng.cc/wap.php" + urlPrefix + e.attr("href");
            }
            crawlChapter.setUrl(url);
            Log.d(url);
            arrayList.add(crawlChapter);
        }
        chaptersLoaded = 1;
        chapterRequests++;
        return arrayList;
    }

}
