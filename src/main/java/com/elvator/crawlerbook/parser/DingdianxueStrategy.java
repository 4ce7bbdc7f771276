/*
 * Reads one site's chapters and also pages through its novel listings by category or keyword
 * search. loadNovels picks a NovelCategory from the base category index and builds the page URL.
 * It records the total page count through setLastPage, turns each six-cell table row into a
 * CrawlNovel, and then advances page. The base switchCategory and setKeyword set the category,
 * page and keyword it reads.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.support.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DingdianxueStrategy extends BaseSiteParser {

    @Override
    public String getContent(CrawlChapter crawlChapter){
        Document doc = fetchDocument(crawlChapter.getUrl());

        StringBuilder sb = new StringBuilder();
        Element content = doc.select("dd#contents").first();
        // Nested divs are dropped before the html is split, and the br pieces are joined with no
        // separator.
        content.select("div").remove();
        String html = content.html();
        String[] parts = html.replace("&nbsp;", " ").split("<br>");
        for(int i = 0; i < parts.length; i++){
            sb.append(parts[i]);
        }
        Log.d(sb.toString());
        return sb.toString();
    }

    @Override
    public List<CrawlChapter> getChapters(){
        List<CrawlChapter> arrayList = new ArrayList<CrawlChapter>();
        Document doc = fetchDocument(novel.getLastChapterUrl());
        // Only td.L cells with a link become chapters; each name is the cell's full text.
        Elements links = doc.select("td.L");

        for(Element e : links){
            String name = e.text();
            Log.d(name);
            Elements anchors = e.select("a");
            if(anchors.isEmpty()){
                continue;
            }
            String url = anchors.first().absUrl("href");
            Log.d(url);

            CrawlChapter crawlchapter = new CrawlChapter();
            crawlchapter.setName(name);
            crawlchapter.setUrl(url);

            arrayList.add(crawlchapter);
        }

        chaptersLoaded = 1;
        chapterRequests++;
        return arrayList;
    }

    public List<CrawlNovel> loadNovels() throws Exception {
        List<CrawlNovel> crawlNovelList = new ArrayList<>();
        // category is used as an ordinal index, not as categoryId: 0 is SEARCH, 1 is XUANHUAN and
        // 11 is QUANBEN; any index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        NovelCategory cat = NovelCategory.values()[category];
        String url = cat.buildUrl(keyword, page);
        Log.d( "---url:" + url);
        Document doc = fetchDocument(url);

        // The text of the last pagination link is parsed as the total page count; non-numeric text
        // throws NumberFormatException.
        String lastPageText = doc.select("div.pagelink > a.last").first().text();//全部页数
        Log.d( "------lastPage:"+lastPageText);
        setLastPage(Integer.valueOf(lastPageText));
        // Search results sit directly under dl#content, while category lists are wrapped in a dd.
        Elements tableRows = doc.select(cat == NovelCategory.SEARCH ? "dl#content > table > tbody > tr" : "dl#content > dd > table > tbody > tr");
        for(Element e : tableRows){
            Elements tds = e.select("td");
            if(tds.size() != 6){//跳过不是6列的行
                continue;
            }
            CrawlNovel novel = new CrawlNovel();
            String novelName = tds.get(0).text();//第1列,书名
            novel.setNovelName(novelName);
            Log.d(novelName);

            String bInfoUrl = tds.get(0).select("a").first().absUrl("href");//获取书籍详情的url
            Log.d(bInfoUrl);
            novel.setbInfoUrl(bInfoUrl);

            // In the second cell the last link's text becomes lastChapter, while the first link's
            // href becomes lastChapterUrl below.
            String lastChapter = tds.get(1).select("a").last().text();//第2列,最新章节
            novel.setLastChapter(lastChapter);
            Log.d(lastChapter);

            String lastChapterUrl = tds.get(1).select("a").first().absUrl("href");//第2列,最新章节的url
            novel.setLastChapterUrl(lastChapterUrl);
            Log.d(lastChapterUrl);

            String author = tds.get(2).text();//第3列,作者
            novel.setAuthor(author);
            Log.d(author);

            String wordsCount = tds.get(3).text();//第4列,字数
            novel.setWordsCount(wordsCount);
            Log.d(wordsCount);

            String lastUpdate = tds.get(4).text();//第5列,最近更新时间
            novel.setLastUpdate(lastUpdate);
            Log.d(lastUpdate);

            String status = tds.get(5).text();//第6列,状态
            novel.setStatus(status);
            Log.d(status);

            //设置小说类别
            novel.setType(cat.label);

            crawlNovelList.add(novel);
            Log.d("----------------end-------------");
        }
        // A page with no usable rows throws instead of returning an empty list, and page is not
        // advanced.
        if(crawlNovelList.isEmpty()){
            throw new Exception("novels is empty.............");
        }
        page++;
        return crawlNovelList;
    }

    /**
     * Each constant pairs a display label, copied into each novel's type, with the site's category
     * id used in URLs.
     */
    private enum NovelCategory {
        //分类编号,-1表示全本,-2表示搜索

        SEARCH("搜索", -2), //是特殊分类,url格式不同
        XUANHUAN("玄幻魔幻", 1),
        WUXIA("武侠修真", 2),
        DUSHI("都市言情", 3),
        LISHI("历史军事", 4),
        ZHENTAN("侦探推理", 5),
        WANGYOU("网游动漫", 6),
        KEHUAN("科幻小说", 7),
        LINGYI("恐怖灵异", 8),
        SHANWEN("散文诗词", 9),
        QITA("其他小说", 10),
        QUANBEN("全本小说", -1);

        private String label;
        private int categoryId;

        NovelCategory(String label, int categoryId) {
            this.label = label;
            this.categoryId = categoryId;
        }

        /**
         * Three URL shapes: id -1 gives the full-list query, id -2 a search with the keyword
         * GBK-encoded, and any other id sort/{id}_{page}/, e.g. id 3 page 2 gives sort/3_2/. The
         * number,# patterns stop MessageFormat from adding grouping, so page 1000 stays 1000.
         */
        public String buildUrl(String keyword, int page) throws UnsupportedEncodingException {
            return "https://www.23wxc.com/" + (categoryId == -1 ? "modules/article/articlelist.php?fullflag=1&page=" + page :
                           (categoryId == -2 ? MessageFormat.format( "modules/article/search.php?searchtype=articlename&searchkey={0}&page={1,number,#}", URLEncoder.encode(keyword, "GBK"), page) :
                           MessageFormat.format("sort/{0,number,#}_{1,number,#}/", categoryId, page)));
        }
    }
}
