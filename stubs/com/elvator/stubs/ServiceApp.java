// Stands in for service.example:8080/app/ (api/querySourceDetail.do, method ZXCSDownloadBookEnum): the download link of a crawled novel; /live/book/ is answered by ZssqBooks.
package com.elvator.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 资源详情：id 为小说信息页地址 http://<站点>/book/N.html，答出该站的书籍文件 /files/N.txt. */
public class ServiceApp implements HttpHandler {
	private static final Pattern INFO = Pattern.compile("/book/(\\d+)\\.html");
	private final ReplacementServer server;

	public ServiceApp(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestURI().getPath().startsWith("/live/book/")) {
			new ZssqBooks(server).handle(ex);
			return;
		}
		Map<String, String> p = NovelSite.params(ex, StandardCharsets.UTF_8);
		if (!"/app/api/querySourceDetail.do".equals(ex.getRequestURI().getPath()) || !"ZXCSDownloadBookEnum".equals(p.get("method"))) {
			ReplacementServer.notFound(ex);
			return;
		}
		URI info = URI.create(p.getOrDefault("id", ""));
		Matcher m = INFO.matcher(info.getPath() == null ? "" : info.getPath());
		JSONObject book = info.getHost() != null && m.matches() ? NovelSite.book(server, info.getHost(), Integer.parseInt(m.group(1))) : null;
		JSONObject answer = new JSONObject();
		answer.put("code", book == null ? 404 : 200);
		answer.put("result", book == null ? "没有找到该书的下载地址" : "");
		if (book != null) {
			JSONObject item = new JSONObject();
			item.put("name", book.getString("name"));
			item.put("url", "http://" + info.getHost() + "/files/" + m.group(1) + ".txt");
			answer.put("items", new JSONArray().fluentAdd(item));
		}
		ReplacementServer.send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}
}
