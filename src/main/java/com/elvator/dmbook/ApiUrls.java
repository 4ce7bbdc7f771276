/*
 * Prefixes relative API paths with a fixed base URL, and at class load reads a JSON list of
 * crawled novels from the stored download_novels value.
 */
package com.elvator.dmbook;

import com.alibaba.fastjson.JSON;

import com.elvator.book.BookApplication;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

public class ApiUrls {
	private static List<CrawlNovel> crawledNovels;
	
	static {
		// An empty stored value and a null parse both end in an empty list, so crawledNovels is
		// never null after this block.
		String fromJson = BookApplication.getInstance().getString("download_novels", null);
		if (!Fusion.isEmpty(fromJson)) {
			crawledNovels = JSON.parseArray(fromJson, CrawlNovel.class);
		}
		if (crawledNovels == null) {
			crawledNovels = new ArrayList<CrawlNovel>();
		}
	}
	
	private static final String UrlBase = "http://api.example/book/";
	public static String buildUrl(String urlString) {
		StringBuilder sb = new StringBuilder();
		sb.append(UrlBase).append(urlString);
		return sb.toString();
	}
}
