/*
 * Reads chapter text and chapter lists for one site, logging what it extracts. getContent removes
 * nested divs and drops two known ad lines. getChapters reads dd cells from the page at the
 * last-chapter URL, reorders them in groups of four, and updates the base loading counters.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BixiawenxueStrategy extends BaseSiteParser {

    @Override
    public String getContent(CrawlChapter crawlChapter) {
        Document doc = fetchDocument(crawlChapter.getUrl());

        StringBuilder sb = new StringBuilder();
        Element content = doc.select("div#content").first();
        // Nested divs are removed before html() is called, so their markup never reaches the split
        // text.
        content.select("div").remove();
        String[] parts = content.html().replace("&nbsp;", " ").split("<br>");
        // Only index 0 and index 2 are checked, each against its own marker text; the same text at
        // any other index is kept.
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
    public List<CrawlChapter> getChapters() {
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = fetchDocument(novel.getLastChapterUrl());
        Elements links = doc.select("div#TabCss > dl > dd");
        List<CrawlChapter> tmpList = new ArrayList<CrawlChapter>();
        for(Element e : links){
            CrawlChapter crawlchapter = new CrawlChapter();
            String name = e.text();
            crawlchapter.setName(name);
            Log.d(name);
            Elements anchors = e.select("a");
            // A dd without a link is skipped before it reaches tmpList, so it does not count
            // toward a group of four.
            if(anchors.isEmpty()){
                continue;
            }
            String url = anchors.first().absUrl("href");
            crawlchapter.setUrl(url);
            Log.d(url);
            tmpList.add(crawlchapter);
            // Each full group of four is emitted in the order 1,3,2,0, e.g. cells A,B,C,D become
            // B,D,C,A.
            if(tmpList.size() == 4){
                arrayList.add(tmpList.get(1));
                arrayList.add(tmpList.get(3));
                arrayList.add(tmpList.get(2));
                arrayList.add(tmpList.get(0));
                tmpList.clear();
            }
        }

        // A partial tail is emitted in the order 0,2,1: three leftovers A,B,C give A,C,B, two give
        // A,B, and one gives A.
        if(tmpList.size() > 0){
            arrayList.add(tmpList.get(0));
        }
        if(tmpList.size() > 2){
            arrayList.add(tmpList.get(2));
        }
        if(tmpList.size() > 1){
            arrayList.add(tmpList.get(1));
        }
        for(CrawlChapter chapter : arrayList){
            Log.d("-------chapter name:"+chapter.getName());
        }
        chaptersLoaded = 1;
        chapterRequests++;
        return arrayList;
    }
}
