// Stands in for api.example/book/ (the older novel service): novellist.do, chapterlist.do and the chapters as ZIP files.
package com.elvator.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 小说(novellist.do，表单 id)、章节列表(chapterlist.do，criteria 里的 novelid 和 page，每页 20 章)、章节 ZIP(/book/chapter/小说/章.zip)；数据在 stubs/data/api.example/novels.json. */
public class ApiBook implements HttpHandler {
	private static final Pattern NOVEL_ID = Pattern.compile("novelid = (\\d+)");
	private static final Pattern ZIP = Pattern.compile("/book/chapter/(\\d+)/(\\d+)\\.zip");
	private final ReplacementServer server;

	public ApiBook(ReplacementServer server) {
		this.server = server;
	}

	private JSONObject novel(String id) throws IOException {
		for (Object n : (JSONArray) NovelSite.data(server, "api.example", "novels.json")) {
			if (String.valueOf(((JSONObject) n).getIntValue("id")).equals(id)) return (JSONObject) n;
		}
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = NovelSite.params(ex, StandardCharsets.UTF_8);
		Matcher m;
		Object answer;
		if (path.equals("/book/novellist.do")) {
			JSONObject n = novel(p.get("id"));
			answer = new JSONArray();
			if (n != null) {
				n.put("chapterCount", n.getJSONArray("chapters").size());
				n.remove("chapters");
				((JSONArray) answer).add(n);
			}
		} else if (path.equals("/book/chapterlist.do") && (m = NOVEL_ID.matcher(p.getOrDefault("criteria", ""))).find()) {
			JSONObject n = novel(m.group(1));
			JSONObject r = new JSONObject();
			r.put("code", n == null ? 404 : 200);
			r.put("result", n == null ? "没有找到该小说" : "");
			if (n != null) {
				JSONArray all = n.getJSONArray("chapters"), items = new JSONArray();
				int page = Integer.parseInt(p.getOrDefault("page", "1"));
				for (int i = (page - 1) * 20; i >= 0 && i < Math.min(all.size(), page * 20); i++) {
					JSONObject c = all.getJSONObject(i);
					items.add(new JSONObject().fluentPut("id", n.getIntValue("id") * 1000 + i + 1).fluentPut("num", i + 1).fluentPut("name", c.getString("name"))
							.fluentPut("characterCount", c.getString("text").length()).fluentPut("url", "http://api.example/book/chapter/" + m.group(1) + "/" + (i + 1) + ".zip"));
				}
				r.put("items", items);
				r.put("page", new JSONObject().fluentPut("page", page).fluentPut("hasNext", page * 20 < all.size()));
			}
			answer = r;
		} else if ((m = ZIP.matcher(path)).matches() && novel(m.group(1)) != null
				&& Integer.parseInt(m.group(2)) <= novel(m.group(1)).getJSONArray("chapters").size()) {
			JSONObject c = novel(m.group(1)).getJSONArray("chapters").getJSONObject(Integer.parseInt(m.group(2)) - 1);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
				zip.putNextEntry(new ZipEntry(m.group(2) + ".txt"));
				zip.write((c.getString("name") + "\n" + c.getString("text") + "\n").getBytes(StandardCharsets.UTF_8));
			}
			ReplacementServer.send(ex, 200, "application/zip", bytes.toByteArray());
			return;
		} else {
			ReplacementServer.notFound(ex);
			return;
		}
		ReplacementServer.send(ex, 200, "application/json; charset=UTF-8", JSONObject.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
	}
}
