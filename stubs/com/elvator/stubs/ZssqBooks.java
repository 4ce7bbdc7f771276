// Stands in for the chapter index under service.example:8080/live/book/ (called from ServiceApp) and the chapter host chapter2.zhuishushenqi.com.
package com.elvator.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 一本书有几个来源(_id)：old 的来源章节只答"版本过低"，gone 的来源没有章节目录。
 * getBookChapterPackage.do(book_id) 答该来源的章节(标题、链接 来源/章号)，getAllSourceList.do 答同书的其他来源；
 * /chapter/<链接> 答章节正文，没有正文的章节(收费)答空。数据在 stubs/data/service.example/zssq.json.
 */
public class ZssqBooks implements HttpHandler {
	private final ReplacementServer server;

	public ZssqBooks(ReplacementServer server) {
		this.server = server;
	}

	/** 含来源 id 的书，及该来源. */
	private JSONObject[] find(String source) throws IOException {
		for (Object b : (JSONArray) NovelSite.data(server, "service.example", "zssq.json")) {
			for (Object s : ((JSONObject) b).getJSONArray("sources")) {
				if (((JSONObject) s).getString("_id").equals(source)) return new JSONObject[] {(JSONObject) b, (JSONObject) s};
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		JSONObject answer = new JSONObject();
		if (path.startsWith("/chapter/")) {
			String[] link = path.substring(9).split("/");
			JSONObject[] bs = link.length == 2 ? find(link[0]) : null;
			JSONArray chapters = bs == null ? null : bs[0].getJSONArray("chapters");
			int n = bs == null ? 0 : Integer.parseInt(link[1]);
			if (n < 1 || n > chapters.size()) {
				ReplacementServer.notFound(ex);
				return;
			}
			boolean old = bs[1].getBooleanValue("old");
			String text = chapters.getJSONObject(n - 1).getString("text");
			answer.put("chapter", new JSONObject().fluentPut("title", old ? "您当前使用的版本过低，已停止服务！" : chapters.getJSONObject(n - 1).getString("title"))
					.fluentPut("body", old || text == null ? "" : text).fluentPut("cpContent", ""));
		} else {
			Map<String, String> p = NovelSite.params(ex, StandardCharsets.UTF_8);
			JSONObject[] bs = find(p.getOrDefault("book_id", ""));
			boolean sources = path.equals("/live/book/getAllSourceList.do");
			if (bs == null || !sources && !path.equals("/live/book/getBookChapterPackage.do")) {
				ReplacementServer.notFound(ex);
				return;
			}
			JSONArray items = new JSONArray(), chapters = bs[0].getJSONArray("chapters");
			for (Object s : sources ? bs[0].getJSONArray("sources") : new JSONArray()) {
				if (s != bs[1]) items.add(new JSONObject().fluentPut("_id", ((JSONObject) s).getString("_id")));
			}
			for (int i = 0; !sources && i < chapters.size(); i++) {
				items.add(new JSONObject().fluentPut("title", chapters.getJSONObject(i).getString("title")).fluentPut("link", bs[1].getString("_id") + "/" + (i + 1)));
			}
			answer.put("code", 200);
			answer.put("items", bs[1].getBooleanValue("gone") && !sources ? null : items);
		}
		ReplacementServer.send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}
}
