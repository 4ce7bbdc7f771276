/*
 * Extracts chapter text from dd#contents and builds the chapter list from td.L cells on the page
 * at the novel's last-chapter URL, printing each value to standard output. getChapters sets the
 * base class's loading counters once the list is built.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChangfengwenxueStrategy extends BaseSiteParser {
    @Override
    public String getContent(CrawlChapter crawlChapter) {
        Document doc = fetchDocument(crawlChapter.getUrl());

        StringBuilder sb = new StringBuilder();
        Element content = doc.select("dd#contents").first();
        // Nested divs are removed before html() so their markup is not in the text.
        content.select("div").remove();
        String[] parts = content.html().replace("&nbsp;", " ").split("<br>");
        for(int i = 0; i < parts.length; i++){
            // Parts are joined without a separator, so br line breaks vanish from the result.
            sb.append(parts[i]);
        }
        System.out.println(sb.toString());
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapters() {
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = fetchDocument(novel.getLastChapterUrl());
        Elements links = doc.select("td.L");

        for(Element e : links){

            String name = e.text();
            System.out.println(name);
            Elements anchors = e.select("a");
            // Cells without a link are skipped; the name comes from the whole cell text, not only
            // the link.
            if(anchors.isEmpty()){
                continue;
            }
            String url = anchors.first().absUrl("href");
            System.out.println(url);

            CrawlChapter crawlchapter = new CrawlChapter();
            crawlchapter.setName(name);
            crawlchapter.setUrl(url);

            arrayList.add(crawlchapter);
        }

        chaptersLoaded = 1;
        chapterRequests++;
        return arrayList;
    }
}
