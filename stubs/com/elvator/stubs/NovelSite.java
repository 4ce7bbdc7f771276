// Stands in for the novel sites that the bookstore catalogue names (site1.example, site2.example): their pages and book files.
package com.elvator.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 示例小说站：分类列表(/list/分类_页.html)、搜索、小说信息(/book/N.html)、目录(/book/N/)、章节(/book/N/章.html)、
 * 下载线路(/down/N.html)、书籍文件(/files/N.txt|zip)，按站点编码输出；数据在 stubs/data/<主机>/site.json、books.json。
 */
public class NovelSite implements HttpHandler {
	private static final Pattern LIST = Pattern.compile("/list/(\\d+)_(\\d+)\\.html");
	private static final Pattern BOOK = Pattern.compile("/(book|down|files)/(\\d+)(\\.html|/|/(\\d+)\\.html|\\.txt|\\.zip)");
	private final ReplacementServer server;
	private final String host;

	public NovelSite(ReplacementServer server, String host) {
		this.server = server;
		this.host = host;
	}

	static JSON data(ReplacementServer server, String host, String name) throws IOException {
		File file = server.dataFile(host, "/" + name);
		return file == null || !file.isFile() ? null : (JSON) JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** 站点的第 id 本书，没有为 null. */
	static JSONObject book(ReplacementServer server, String host, int id) throws IOException {
		JSONArray books = (JSONArray) data(server, host, "books.json");
		for (int i = 0; books != null && i < books.size(); i++) {
			if (books.getJSONObject(i).getIntValue("id") == id) return books.getJSONObject(i);
		}
		return null;
	}

	/** 查询串和表单体的参数，按 cs 解码. */
	static Map<String, String> params(HttpExchange ex, Charset cs) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : new String[] {ex.getRequestURI().getRawQuery(), body}) {
			for (String pair : part == null ? new String[0] : part.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), cs), URLDecoder.decode(pair.substring(eq + 1), cs));
			}
		}
		return map;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		JSONObject site = (JSONObject) data(server, host, "site.json");
		Charset cs = Charset.forName(site.getString("encode"));
		JSONArray books = (JSONArray) data(server, host, "books.json");
		String path = ex.getRequestURI().getPath();
		String[] search = site.getJSONObject("search").getString("url").split("[?=]");
		String body = null;
		Matcher m;
		if (path.equals(search[0])) {
			String key = params(ex, cs).get(search[1]);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (int i = 0; key != null && i < books.size(); i++) {
				JSONObject b = books.getJSONObject(i);
				if (b.getString("name").contains(key) || b.getString("author").contains(key)) found.add(b);
			}
			body = list(found, "");
		} else if ((m = LIST.matcher(path)).matches()) {
			int cate = Integer.parseInt(m.group(1)), page = Integer.parseInt(m.group(2)), size = site.getIntValue("pageSize");
			List<JSONObject> inCate = new ArrayList<JSONObject>();
			for (int i = 0; i < books.size(); i++) {
				if (books.getJSONObject(i).getIntValue("cate") == cate) inCate.add(books.getJSONObject(i));
			}
			int pages = (inCate.size() + size - 1) / size;
			if (page >= 1 && page <= pages) {
				body = list(inCate.subList((page - 1) * size, Math.min(inCate.size(), page * size)), "<div class=\"pages\">第" + page + "/" + pages
						+ "页 <span class=\"total\">" + pages + "</span> <a class=\"last\" href=\"/list/" + cate + "_" + pages + ".html\">尾页</a></div>");
			}
		} else if ((m = BOOK.matcher(path)).matches() && book(server, host, Integer.parseInt(m.group(2))) != null) {
			JSONObject b = book(server, host, Integer.parseInt(m.group(2)));
			JSONArray chapters = b.getJSONArray("chapters");
			String kind = m.group(1) + m.group(3).replaceAll("\\d", "");
			if (kind.equals("book.html")) {
				String type = b.getString("type") != null ? b.getString("type") : cateName(site, b.getIntValue("cate"));
				body = "<div id=\"info\"><h1>" + b.getString("name") + "</h1>" + span("author", b.getString("author")) + span("type", type)
						+ span("status", b.getString("status")) + span("last", last(b)) + "<div class=\"intro\">" + b.getString("intro") + "</div>" + links(b) + "</div>";
			} else if (kind.equals("book/") && b.getBooleanValue("index")) {
				StringBuilder sb = new StringBuilder("<ul id=\"chapters\">");
				for (int i = 0; i < chapters.size(); i++) {
					sb.append("<li><a href=\"/book/").append(b.getIntValue("id")).append('/').append(i + 1).append(".html\">")
							.append(chapters.getJSONObject(i).getString("title")).append("</a></li>");
				}
				body = sb.append("</ul>").toString();
			} else if (kind.equals("book/.html")) {
				int n = Integer.parseInt(m.group(4));
				JSONArray text = n >= 1 && n <= chapters.size() ? chapters.getJSONObject(n - 1).getJSONArray("text") : null;
				if (text != null) {
					body = "<h1>" + chapters.getJSONObject(n - 1).getString("title") + "</h1><div id=\"content\">";
					for (Object p : text) body += "&nbsp;&nbsp;&nbsp;&nbsp;" + p + "<br>";
					body += "</div>";
				}
			} else if (kind.equals("down.html") && links(b).contains("/down/")) {
				StringBuilder sb = new StringBuilder("<ul class=\"lines\">");
				JSONArray lines = b.getJSONArray("lines");
				for (int i = 0; i < lines.size(); i++) {
					sb.append("<li><a href=\"/files/").append(b.getIntValue("id")).append(i == 0 ? ".txt" : ".zip").append("\">").append(lines.getString(i)).append("</a></li>");
				}
				body = sb.append("</ul>").toString();
			} else if (kind.matches("files\\.(txt|zip)")) {
				byte[] file = text(b).getBytes(cs);
				if (kind.equals("files.zip")) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
						zip.putNextEntry(new ZipEntry(b.getString("name") + ".txt"));
						zip.write(file);
					}
					ReplacementServer.send(ex, 200, "application/zip", bytes.toByteArray());
				} else {
					ReplacementServer.send(ex, 200, "text/plain; charset=" + cs.name(), file);
				}
				return;
			}
		}
		if (body == null) {
			ReplacementServer.notFound(ex);
		} else {
			String html = "<html><head><meta charset=\"" + cs.name() + "\"><title>" + site.getString("name") + "</title></head><body>" + body + "</body></html>";
			ReplacementServer.send(ex, 200, "text/html; charset=" + cs.name(), html.getBytes(cs));
		}
	}

	private static String list(List<JSONObject> books, String pager) {
		StringBuilder sb = new StringBuilder("<ul class=\"books\">");
		for (JSONObject b : books) {
			sb.append("<li><a class=\"name\" href=\"/book/").append(b.getIntValue("id")).append(".html\">").append(b.getString("name")).append("</a>")
					.append(span("author", b.getString("author"))).append(span("status", b.getString("status"))).append(span("last", last(b)))
					.append("<p class=\"intro\">").append(b.getString("intro")).append("</p>").append(links(b)).append("</li>");
		}
		return sb.append("</ul>").append(pager).toString();
	}

	private static String span(String cls, String text) {
		return "<span class=\"" + cls + "\">" + text + "</span>";
	}

	private static String last(JSONObject b) {
		JSONArray chapters = b.getJSONArray("chapters");
		return chapters.getJSONObject(chapters.size() - 1).getString("title");
	}

	/** 目录链接(有目录时)和下载页链接(有下载线路时). */
	private static String links(JSONObject b) {
		int id = b.getIntValue("id");
		JSONArray lines = b.getJSONArray("lines");
		return (b.getBooleanValue("index") ? "<a class=\"index\" href=\"/book/" + id + "/\">目录</a>" : "")
				+ (lines != null && !lines.isEmpty() ? "<a class=\"down\" href=\"/down/" + id + ".html\">下载</a>" : "");
	}

	private static String cateName(JSONObject site, int nid) {
		for (Object c : site.getJSONArray("cates")) {
			if (((JSONObject) c).getIntValue("nid") == nid) return ((JSONObject) c).getString("name");
		}
		return "";
	}

	/** 书籍文件：书名、作者，再是有正文的各章. */
	private static String text(JSONObject b) {
		StringBuilder sb = new StringBuilder(b.getString("name")).append("\n作者：").append(b.getString("author")).append("\n\n");
		for (Object o : b.getJSONArray("chapters")) {
			JSONArray text = ((JSONObject) o).getJSONArray("text");
			if (text == null) continue;
			sb.append(((JSONObject) o).getString("title")).append('\n');
			for (Object p : text) sb.append(p).append('\n');
			sb.append('\n');
		}
		return sb.toString();
	}
}
