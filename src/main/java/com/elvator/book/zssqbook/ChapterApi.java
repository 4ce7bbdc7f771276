/*
 * Wraps the HTTP calls the chapter screens and the reader make: fetching a book's chapter list,
 * fetching the alternate sources a book can be read from, and fetching one chapter's text. The two
 * service calls build a parameter map, add a timestamp, then sign the sorted parameters into a
 * secret_key through SignKeyUtil before sending them as form data. Each call returns null when the
 * response is not 200, so callers must check the result.
 */
package com.elvator.book.zssqbook;

import android.content.Context;

import com.elvator.book.BookApplication;
import com.elvator.book.zssqbook.entity.BookSourceBean;
import com.elvator.book.zssqbook.entity.ChapterBean;
import com.elvator.book.zssqbook.entity.ChapterInfoBean;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.dmbook.bean.QueryResponse;
import com.github.kevinsawicki.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapterApi {

    /**
     * The moreSource flag tells the service which source the id refers to; the fragment sets it
     * when it switches to an alternate source's id.
     */
    public static QueryResponse<ChapterBean> fetchChapterList(NovelBean novelBean) {
        HttpRequest request = HttpRequest.get("http://service.example:8080/live/book/getBookChapterPackage.do");
        Map<String,String> map = new HashMap<>();
        map.put("book_id", novelBean.getId());
        map.put("moreSource", String.valueOf(novelBean.isMoreSource()));
        map.put("temp", String.valueOf(System.currentTimeMillis()));
        // The argument is evaluated before put, so secret_key itself is not part of the signed
        // string; the changing temp value makes each signature differ.
        map.put("secret_key", createSecretKey(BookApplication.instance, map));
        request.connectTimeout(5000);
        request.readTimeout(5000);
        request.form(map);

        if (request.ok() && request.code() == 200) {
            return JSON.parseObject(request.body(), new TypeReference<QueryResponse<ChapterBean>>() {
            }, new Feature[0]);
        }
        return null;
    }

    /**
     * Builds a canonical string from the parameters and hands it to SignKeyUtil.sign. Keys are
     * sorted so the result does not depend on HashMap order, and each pair ends with "&", trailing
     * one included. For book_id=42, moreSource=false, temp=1700 the signed text is
     * "book_id=42&moreSource=false&temp=1700&".
     */
    public static String createSecretKey(Context context, Map<String, String> params) {
        List<String> requestKeys = new ArrayList<String>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();

            // Entries whose value is null or the literal text "null" are left out of the
            // signature.
            if (entry.getValue() == null || "null".equals(value)) {
                continue;
            }

            requestKeys.add(entry.getKey());
        }
        Collections.sort(requestKeys);

        StringBuilder sb = new StringBuilder();

        for (String key : requestKeys) {
            sb.append(key);
            sb.append("=");
            sb.append(params.get(key));
            sb.append("&");
        }
        String reqStr = sb.toString();
        return SignKeyUtil.sign(context, reqStr);
    }

    public static List<BookSourceBean> fetchBookSources(NovelBean bean) {
        HttpRequest request = HttpRequest.get("http://service.example:8080/live/book/getAllSourceList.do");
        Map<String,String> map = new HashMap<>();
        map.put("book_id", bean.getId());
        map.put("temp", String.valueOf(System.currentTimeMillis()));
        map.put("secret_key", createSecretKey(BookApplication.instance, map));
        request.connectTimeout(5000);
        request.readTimeout(5000);
        request.form(map);

        if (request.ok() && request.code() == 200) {
            // Only the items list of the parsed response is returned.
            return JSON.parseObject(request.body(), new TypeReference<QueryResponse<BookSourceBean>>() {
            }, new Feature[0]).getItems();
        }
        return null;
    }

    public static ChapterInfoBean fetchChapterInfo(ChapterBean chapterBean) throws UnsupportedEncodingException {
        // The chapter link is URL-encoded as UTF-8 and used as a single path segment; this call
        // uses a longer read timeout than the two service calls.
        HttpRequest request = HttpRequest.get("http://chapter2.zhuishushenqi.com/chapter/" + URLEncoder.encode(chapterBean.getLink(), "utf-8"));
        request.connectTimeout(5000);
        request.readTimeout(10000);

        if (request.ok() && request.code() == 200) {
            String body = request.body();
            // The chapter text sits inside the "chapter" object of the response, so the body is
            // parsed twice.
            return JSON.parseObject(JSON.parseObject(body).getString("chapter"), ChapterInfoBean.class);
        }
        return null;
    }

}
