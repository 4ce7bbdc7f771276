// Stands in for the bookstore catalogue of life.example:8080 (live/bookstore/querySourceSites.do): the source sites with their crawl rules.
package com.elvator.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** 小说站点目录：stubs/data 下每个有 site.json 的主机是一个站点；分类地址按主机拼出，每个分类配一份列表规则（id = nid）. */
public class BookStoreCatalogue implements HttpHandler {
	private final ReplacementServer server;

	public BookStoreCatalogue(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!"/live/bookstore/querySourceSites.do".equals(ex.getRequestURI().getPath())) {
			ReplacementServer.notFound(ex);
			return;
		}
		JSONArray items = new JSONArray();
		File[] hosts = server.getDataDir().listFiles();
		Arrays.sort(hosts == null ? new File[0] : hosts);
		for (File dir : hosts == null ? new File[0] : hosts) {
			JSONObject s = (JSONObject) NovelSite.data(server, dir.getName(), "site.json");
			if (s == null) continue;
			String base = "http://" + dir.getName();
			JSONObject rules = s.getJSONObject("rules"), source = new JSONObject(), site = new JSONObject();
			JSONArray cates = new JSONArray(), novels = new JSONArray();
			for (Object o : s.getJSONArray("cates")) {
				JSONObject c = (JSONObject) o;
				cates.add(cate(c.getIntValue("nid"), c.getString("name"), base + "/list/" + c.getIntValue("nid") + "_${page}.html", false, "get"));
			}
			JSONObject search = s.getJSONObject("search");
			cates.add(cate(search.getIntValue("nid"), search.getString("name"), base + search.getString("url"), true, search.getString("requestMethod")));
			for (Object c : cates) {
				JSONObject rule = (JSONObject) rules.getJSONObject("novel").clone();
				rule.put("id", ((JSONObject) c).get("nid"));
				novels.add(rule);
			}
			source.put("id", s.get("id"));
			source.put("name", s.get("name"));
			source.put("encode", s.get("encode"));
			site.put("source", source);
			site.put("cates", cates);
			site.put("novels", novels);
			site.put("novelInfo", rules.get("novelInfo"));
			site.put("chapter", rules.get("chapter"));
			site.put("download", rules.get("download"));
			items.add(site);
		}
		JSONObject answer = new JSONObject();
		answer.put("code", items.isEmpty() ? 500 : 200);
		answer.put("result", items.isEmpty() ? "暂无可用的小说站点，请稍后再试" : "");
		answer.put("items", items);
		ReplacementServer.send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject cate(int nid, String name, String url, boolean search, String method) {
		JSONObject c = new JSONObject();
		c.put("nid", nid);
		c.put("name", name);
		c.put("url", url);
		c.put("search", search);
		c.put("requestMethod", method);
		return c;
	}
}
