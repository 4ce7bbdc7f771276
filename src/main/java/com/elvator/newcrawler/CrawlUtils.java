/*
 * Crawls novel sites by applying text rules from a SourceSite to pages fetched with Jsoup or with
 * a raw POST. parseNovels builds a list or search URL, fetches it through fetchDocument and turns
 * each matched element into a CrawlNovel. parseChapters and getChapterContent then work from that
 * novel's chapter URLs. Every field is read by extractFromElement or extractFromDocument from a
 * rule of the form selector、kind. The static baseUrl is shared state: fetchDocument sets it, and
 * extractFromElement uses it for links Jsoup cannot make absolute, so it reflects whichever page
 * fetchDocument loaded last.
 */
package com.elvator.newcrawler;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import com.elvator.newcrawler.bean.Cate;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.newcrawler.bean.Novel;
import com.elvator.newcrawler.bean.SourceSite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CrawlUtils {
    private static String baseUrl;

    /**
     * Returns the first category flagged as search, in site order, or null when the site has none.
     */
    public static Cate findSearchCate(SourceSite site) {
        for (Cate c : site.getCates()) {
            if (c.isSearch()) return c;
        }
        return null;
    }

    /**
     * Downloads the chapter page, pulls its body with the chapter rule's content selector, then
     * applies the rule's clean map of literal find-and-replace pairs; IOExceptions from
     * getDocument propagate to the caller.
     */
    public static String getChapterContent(CrawlChapter chapter, Chapter chapterRule) throws IOException {
        String url = chapter.getUrl();
        String clean = chapterRule.getClean();
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(clean)) {
            // The clean rule is a JSON object of string pairs; an empty clean rule leaves map null
            // and the content unchanged.
            map = JSON.parseObject(clean, new TypeReference<HashMap<String, String>>() {
            });
        }
        Document doc = getDocument(url);
        String content = extractFromDocument(doc, chapterRule.getContent());
        if (map != null) {
            // Each key is replaced everywhere by its value, so {"A":"B"} turns every A into B;
            // pairs run in HashMap order, so the output of one replacement can be rewritten by a
            // later pair.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                content = content.replace(entry.getKey(), entry.getValue());
            }
        }
        return content;
    }

    /**
     * Applies a rule to a whole document and supports only the text, html and attrhref kinds; an
     * unknown kind, an empty rule or any failure gives null.
     */
    public static String extractFromDocument(Document doc, String rule) {
        try {
            if (!TextUtils.isEmpty(rule)) {
                // A rule such as div.title、text splits into the CSS selector div.title and the
                // kind text; a rule with no 、 makes split[1] throw, and the catch turns that into
                // null.
                String[] split = rule.split("、");
                // When nothing matches, first is null and the NullPointerException from the calls
                // below is caught, so the result is null.
                Element first = doc.select(split[0]).first();
                if (TextUtils.equals("text", split[1])) {
                    return first.text();
                } else if (TextUtils.equals("html", split[1])) {
                    return first.html();
                } else if (TextUtils.equals("attrhref", split[1])) {
                    // absUrl resolves the href against the document's base URI and returns an
                    // empty string when it cannot; there is no baseUrl fallback here.
                    return first.absUrl("href");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same rule format as extractFromDocument, run against one element or a whole
     * Document, and adds a baseUrl fallback for links and a generic attr kind; returns null on an
     * empty rule, no match, an unknown kind or any exception.
     */
    public static String extractFromElement(Element element, String rule) {
        try {
            if (!TextUtils.isEmpty(rule)) {
                String[] split = rule.split("、");
                Element first = element.select(split[0]).first();
                if (first == null) return null;
                if (TextUtils.equals("text", split[1])) {
                    return first.text();
                } else if (TextUtils.equals("html", split[1])) {
                    return first.html();
                } else if (TextUtils.equals("attrhref", split[1])) {
                    String url = first.absUrl("href");
                    if (TextUtils.isEmpty(url)) {
                        if (first.attr("href").startsWith("/")) {
                            url = baseUrl + first.attr("href");
                        } else {
                            url = baseUrl + "/" + first.attr("href");
                        }
                    }
                    return url;
                } else if (split[1].startsWith("attr")) {
                    return first.attr(split[1].substring(4));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the novel's chapter list page and returns one CrawlChapter per list element in page
     * order, keeping only entries whose name and URL both resolve to non-empty text; an empty
     * selection gives an empty list.
     */
    public static List<CrawlChapter> parseChapters(CrawlNovel novel,Chapter chapterRule) {
        List<CrawlChapter> chapterList = new ArrayList<>();
        // getDocument does not update baseUrl, so link fallbacks here use the host of the last
        // page loaded through fetchDocument.
        Document doc = getDocument(novel.getChaptersUrl());
        Elements list = doc.select(chapterRule.getList());
        for (Element element : list) {
            String title = extractFromElement(element, chapterRule.getName());
            String url = extractFromElement(element, chapterRule.getUrl());
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                CrawlChapter sourceChapter = new CrawlChapter();
                sourceChapter.setName(title);
                sourceChapter.setUrl(url);
                chapterList.add(sourceChapter);
            }
        }

        return chapterList;
    }

    /**
     * Builds the URL for one page of a category or a search, fetches it with the category's
     * request method in the site's encoding, and maps every list element to a CrawlNovel; entries
     * with an empty name or info URL are dropped.
     */
    public static List<CrawlNovel> parseNovels(SourceSite site, Cate cate, String keyword, int page) throws UnsupportedEncodingException {
        Novel novelRule = site.getNoveByCate(cate);
        String charset = site.getSource().getEncode();
        String url = novelRule.getPageUrl();

        // Without a page URL template the category URL is used as is and page is ignored;
        // otherwise ${page} is filled in, so list_${page}.html with page 2 becomes list_2.html.
        if (TextUtils.isEmpty(url)) {
            url = cate.getUrl();
        } else {
            url = url.replace("${page}", String.valueOf(page));
        }

        // For search categories the keyword is percent-encoded in the site's own charset and then
        // replaces ${keyword}; for the one source whose name equals the literal below, it is
        // inserted raw.
        if (cate.isSearch()) {
            if (!TextUtils.equals(site.getSource().getName(), "知轩藏书"))
                keyword = URLEncoder.encode(keyword, charset);
            url = url.replace("${keyword}", keyword);
        }

        List<CrawlNovel> sourceNovelList = new ArrayList<>();


        // fetchDocument also sets baseUrl to this page's host before the rules below run, so
        // relative links in the results resolve against it.
        Document doc = fetchDocument(url, cate.getRequestMethod(), charset);
        Elements elements = doc.select(novelRule.getList());
        for (Element element : elements) {
            String name = extractFromElement(element, novelRule.getName());
            String author = extractFromElement(element, novelRule.getAuthor());
            String type = extractFromElement(element, novelRule.getType());
            String intro = extractFromElement(element, novelRule.getIntro());
            String lastUpdate = extractFromElement(element, novelRule.getLastUpdate());
            String wordsCount = extractFromElement(element, novelRule.getWordsCount());
            String lastChapter = extractFromElement(element, novelRule.getLastChapter());
            String status = extractFromElement(element, novelRule.getStatus());
            String infoUrl = extractFromElement(element, novelRule.getInfoUrl());
            String chaptersUrl = extractFromElement(element, novelRule.getChaptersUrl());
            String downloadUrl = extractFromElement(element, novelRule.getDownloadUrl());

            // name and infoUrl are the only required fields; the rest may stay null.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(infoUrl)) {
                CrawlNovel sourceNovel = new CrawlNovel();
                sourceNovel.setName(name);
                sourceNovel.setAuthor(author);
                // When no type rule matches, the category name stands in as the type.
                if (TextUtils.isEmpty(type)) {
                    sourceNovel.setType(cate.getName());
                } else {
                    sourceNovel.setType(type);
                }
                sourceNovel.setIntro(intro);
                sourceNovel.setLastUpdate(lastUpdate);
                sourceNovel.setWordsCount(wordsCount);
                sourceNovel.setLastChapter(lastChapter);
                sourceNovel.setStatus(status);
                sourceNovel.setInfoUrl(infoUrl);
                sourceNovel.setChaptersUrl(chaptersUrl);
                sourceNovel.setDownloadUrl(downloadUrl);
                sourceNovelList.add(sourceNovel);
            }
        }

        return sourceNovelList;
    }

    /**
     * 按请求方式获取源网站的页面，post 请求时从 URL 中拆出参数
     */
    public static Document fetchDocument(String url, String method, String charset) {
        Document doc;
        // For post, the part after the ? is sent as the form body to the part before it, so a?x=1
        // posts x=1 to a; a post URL must contain ?, and the method must be exactly post because
        // TextUtils.equals is case-sensitive.
        if (TextUtils.equals(method, "post")) {
            String[] urlParas = url.split("\\?");
            String html = httpPost(urlParas[0], urlParas[1], charset);
            // baseUrl is taken from the address without its query, and parsing with that base URI
            // lets absUrl resolve relative links in the returned HTML.
            updateBaseUrl(urlParas[0]);
            doc = Jsoup.parse(html, urlParas[0]);
        } else {
            // GET pages go through getDocument and its retries.
            updateBaseUrl(url);
            doc = CrawlUtils.getDocument(url);
        }
        return doc;
    }

    /**
     * Keeps only the protocol and host; a URL that fails to parse is ignored and leaves the
     * previous baseUrl in place.
     */
    private static void updateBaseUrl(String url) {
        try {
            URL parsed = new URL(url);
            baseUrl = parsed.getProtocol() + "://" + parsed.getHost();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the response body with line breaks removed, since readLine drops them. A failure,
     * an error status included, is rethrown unchecked through SneakyThrows.
     */
    @SneakyThrows
    public static String httpPost(String url, String param, String charset) {
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), charset));
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so callers never receive a partial result.
            throw e;
        }
        //使用finally块来关闭输出流、输入流
        finally {
            // Close failures are swallowed so they cannot replace an exception already thrown from
            // the try block.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Fetches and parses a page with a fixed user agent and a 15 second timeout, retrying only on
     * SocketException: three retries give at most four attempts, after which the last
     * SocketException is rethrown. Other IOExceptions, timeouts and HTTP error statuses included,
     * escape on the first attempt via SneakyThrows.
     */
    @SneakyThrows
    public static Document getDocument(String url) {
        int tryNum = 3;
        while (true) {
            try {
                return Jsoup.connect(url).userAgent(
                                "Mozilla/5.0 (Windows NT 5.1; U; zh-cn; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6 Opera 10.70")
                        .timeout(15 * 1000).get();
            } catch (SocketException e) {
                if (tryNum > 0) {
                    tryNum--;
                    continue;
                }
                throw e;
            }
        }
    }
}
