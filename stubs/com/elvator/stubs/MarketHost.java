// Stands in for the sample book store's server market.example (site/api/book/ of app.book.detail and the book files).
package com.elvator.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 示例书店：categories.json 的分类（oid 为上级分类），novels.json 的小说（oid 为所在分类），
 * books/<id>.txt 为小说文件。参数来自查询串和表单；criteria 为 SqlConditions 写出的
 * ({alias}.字段 like '...') / ({alias}.字段 = 值) 条件，以 and 相连。
 */
class MarketHost implements HttpHandler {
	private static final int PAGE_SIZE = 3;
	private static final Pattern CONDITION = Pattern.compile("\\(\\{alias\\}\\.(\\w+) (like|=) (?:'((?:[^']|'')*)'|(-?\\d+))\\)");
	private final ReplacementServer server;

	MarketHost(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/site/files/")) {
			File file = server.dataFile("market.example", "/books/" + path.substring(12));
			if (file != null && file.isFile()) {
				ReplacementServer.send(ex, 200, "text/plain; charset=UTF-8", Files.readAllBytes(file.toPath()));
			} else {
				ReplacementServer.notFound(ex);
			}
			return;
		}
		Map<String, String> params = ReplacementServer.query(ex);
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("code", 200);
		answer.put("result", "");
		switch (path) {
		case "/site/api/book/querycategorylist.do":
			answer.put("items", select(load("categories.json"), "oid", params.getOrDefault("oid", "0")));
			break;
		case "/site/api/book/queryfilelist.do":
			JSONArray novels = load("novels.json");
			if (params.containsKey("oid")) {
				novels = select(novels, "oid", params.get("oid"));
			}
			String criteria = params.get("criteria");
			if (criteria != null) {
				if (!criteria.replaceAll(CONDITION.pattern(), "").replace(" and ", "").trim().isEmpty()) {
					answer.put("code", 400);
					answer.put("result", "查询条件有误");
					break;
				}
				Matcher m = CONDITION.matcher(criteria);
				while (m.find()) {
					String text = m.group(3) != null ? m.group(3).replace("''", "'") : null;
					novels = m.group(2).equals("=") ? select(novels, m.group(1), text != null ? text : m.group(4))
							: like(novels, m.group(1), text);
				}
			}
			int page = Integer.parseInt(params.getOrDefault("page", "1"));
			int from = Math.min(novels.size(), (page - 1) * PAGE_SIZE), to = Math.min(novels.size(), from + PAGE_SIZE);
			JSONArray items = new JSONArray(novels.subList(from, to));
			for (Object o : items) {
				JSONObject novel = (JSONObject) o;
				novel.put("fileSize", server.dataFile("market.example", "/books/" + novel.get("id") + ".txt").length());
			}
			answer.put("items", items);
			JSONObject pagination = new JSONObject();
			pagination.put("page", page);
			pagination.put("hasNext", to < novels.size());
			answer.put("page", pagination);
			break;
		case "/site/api/book/download.do":
			String id = params.get("id");
			if (id == null || select(load("novels.json"), "id", id).isEmpty()) {
				answer.put("code", 404);
				answer.put("result", "没有找到这本小说");
			} else {
				answer.put("object", "http://market.example/site/files/" + id + ".txt");
			}
			break;
		default:
			ReplacementServer.notFound(ex);
			return;
		}
		ReplacementServer.send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONArray load(String name) throws IOException {
		return JSON.parseArray(new String(Files.readAllBytes(server.dataFile("market.example", "/" + name).toPath()), StandardCharsets.UTF_8));
	}

	/** 字段值（按文字比较）等于 value 的行；没有该字段的行按 0 算. */
	private static JSONArray select(JSONArray rows, String field, String value) {
		JSONArray out = new JSONArray();
		for (Object o : rows) {
			Object v = ((JSONObject) o).get(field);
			if (String.valueOf(v == null ? 0 : v).equals(value)) {
				out.add(o);
			}
		}
		return out;
	}

	/** SQL like：% 为任意多个字符，_ 为一个字符. */
	private static JSONArray like(JSONArray rows, String field, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[%_])|(?<=[%_])")) {
			regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
		}
		JSONArray out = new JSONArray();
		for (Object o : rows) {
			String v = ((JSONObject) o).getString(field);
			if (v != null && v.matches(regex.toString())) {
				out.add(o);
			}
		}
		return out;
	}
}
