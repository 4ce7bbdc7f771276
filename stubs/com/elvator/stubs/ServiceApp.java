// Stands in for service.example:8080/app/ (api/querySourceDetail.do, method ZXCSDownloadBookEnum): the download link of a crawled novel; the network radio's api/*.do; /live/book/ is answered by ZssqBooks.
package com.elvator.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
			radio(ex, ex.getRequestURI().getPath(), p);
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

	/** 网络电台：数据在 radio.json；来源列表按 pageSize 分页且不带 stream，详情把 stream 答作播放链接，没有时 items 为空. */
	private void radio(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		File file = server.dataFile("service.example", "/radio.json");
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
		JSONObject sources = data.getJSONObject("sources");
		JSONObject answer = new JSONObject().fluentPut("code", 200).fluentPut("result", "");
		JSONArray items = new JSONArray();
		if ("/app/api/index.do".equals(path)) {
			items = data.getJSONArray("stations");
		} else if ("/app/api/queryPartList.do".equals(path)) {
			items = data.getJSONObject("parts").getJSONArray(p.get("mid"));
		} else if ("/app/api/querySourceList.do".equals(path)) {
			String id = p.getOrDefault("id", "");
			JSONArray all = new JSONArray();
			if (id.startsWith("[")) { // 搜索：[{"key":"keyword","value":关键字}]，找标题含关键字的来源
				String kw = JSON.parseArray(id).getJSONObject(0).getString("value");
				for (Object list : sources.values()) for (Object s : (JSONArray) list) if (((JSONObject) s).getString("title").contains(kw)) all.add(s);
			} else if (sources.containsKey(id)) {
				all = sources.getJSONArray(id);
			}
			int size = data.getIntValue("pageSize"), page = Integer.parseInt(p.getOrDefault("page", "1"));
			for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
				JSONObject s = (JSONObject) all.getJSONObject(i).clone();
				s.remove("stream");
				items.add(s);
			}
			answer.put("page", new JSONObject().fluentPut("page", page).fluentPut("hasNext", page * size < all.size()));
		} else if ("/app/api/querySourceDetail.do".equals(path)) {
			for (Object list : sources.values()) for (Object o : (JSONArray) list) {
				JSONObject s = (JSONObject) o;
				if (s.getString("id").equals(p.get("id")) && s.containsKey("stream")) items.add(new JSONObject().fluentPut("name", s.getString("title")).fluentPut("url", s.getString("stream")));
			}
		} else {
			ReplacementServer.notFound(ex);
			return;
		}
		answer.put("items", items == null ? new JSONArray() : items);
		ReplacementServer.send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}
}
