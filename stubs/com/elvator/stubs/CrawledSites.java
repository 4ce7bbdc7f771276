// Stands in for the novel sites that the fixed site parsers read (www.23wxc.com, m.suimeng.cc and the sites of saved novels) and for the connectivity probe www.baidu.com.
package com.elvator.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 各站按自己的页面样式给出 stubs/data/site1.example/books.json 里的小说：/book/N/ 信息页，/book/N/index.html 目录
 * (yisouxiaoshuo 为分页的 index_页.html，每页 2 章)，/book/N/章.html 章节(没有正文的章为 404)；
 * www.23wxc.com(GBK)另有分类 sort/分类_页/、全本、按书名搜索的列表，每页 2 本。www.baidu.com 只答一页。
 */
public class CrawledSites implements HttpHandler {
	public static final String[] HOSTS = {"www.23wxc.com", "biquge.example", "bixiawenxue.example", "changfengwenxue.example", "dajiadushuyuan.example",
			"jiujiuxiaoshuo.example", "junzijuyi.example", "shuhaha.example", "m.suimeng.cc", "yisouxiaoshuo.example", "www.baidu.com"};
	private static final Pattern BOOK = Pattern.compile("/book/(\\d+)/(index\\.html|index_(\\d+)\\.html|(\\d+)\\.html)?");
	private static final Pattern SORT = Pattern.compile("/sort/(\\d+)_(\\d+)/");
	private static final String AD0 = "為您提供精彩小說閱讀。", AD2 = "跪求大家支持赞赏";
	private final ReplacementServer server;

	public CrawledSites(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String site = host.split("\\.")[host.startsWith("www.") || host.startsWith("m.") ? 1 : 0];
		Charset cs = site.equals("23wxc") ? Charset.forName("GBK") : StandardCharsets.UTF_8;
		JSONArray books = (JSONArray) NovelSite.data(server, "site1.example", "books.json");
		String path = ex.getRequestURI().getPath(), body = null;
		Matcher m = BOOK.matcher(path);
		JSONObject b = null;
		for (int i = 0; m.matches() && i < books.size(); i++) {
			if (books.getJSONObject(i).getString("id").equals(m.group(1))) b = books.getJSONObject(i);
		}
		if (site.equals("baidu")) {
			body = "<p>百度一下</p>";
		} else if (b != null) {
			JSONArray chapters = b.getJSONArray("chapters");
			if (m.group(4) != null) {
				int n = Integer.parseInt(m.group(4));
				JSONArray text = n >= 1 && n <= chapters.size() ? chapters.getJSONObject(n - 1).getJSONArray("text") : null;
				body = text == null ? null : "<h1>" + chapters.getJSONObject(n - 1).getString("title") + "</h1>" + content(site, text, n, chapters.size());
			} else {
				body = index(site, chapters, m.group(2) == null, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
			}
		} else if (site.equals("23wxc")) {
			Map<String, String> q = NovelSite.params(ex, cs);
			List<JSONObject> found = new ArrayList<JSONObject>();
			boolean search = path.equals("/modules/article/search.php");
			String key = q.get("searchkey");
			Matcher s = SORT.matcher(path);
			for (int i = 0; i < books.size(); i++) {
				JSONObject k = books.getJSONObject(i);
				if (search ? key != null && k.getString("name").contains(key) : path.equals("/modules/article/articlelist.php") ? k.getString("status").equals("完本")
						: s.matches() && k.getString("cate").equals(s.group(1))) found.add(k);
			}
			if (search || path.equals("/modules/article/articlelist.php") || s.matches()) body = list(found, search, s.matches() ? Integer.parseInt(s.group(2)) : Integer.parseInt(q.getOrDefault("page", "1")));
		}
		if (body == null) {
			ReplacementServer.notFound(ex);
		} else {
			String html = "<html><head><meta charset=\"" + cs.name() + "\"><title>" + host + "</title></head><body>" + body + "</body></html>";
			ReplacementServer.send(ex, 200, "text/html; charset=" + cs.name(), html.getBytes(cs));
		}
	}

	/** 23wxc 的小说列表：每行 6 列(书名、目录和最新章节、作者、字数、更新、状态)，分页的尾页链接文字为总页数. */
	private static String list(List<JSONObject> found, boolean search, int page) {
		int pages = Math.max(1, (found.size() + 1) / 2);
		StringBuilder sb = new StringBuilder("<table><tbody><tr><th>文章名称</th><th>最新章节</th><th>作者</th><th>字数</th><th>更新</th><th>状态</th></tr>");
		for (JSONObject b : found.subList(Math.min(found.size(), (page - 1) * 2), Math.min(found.size(), page * 2))) {
			JSONArray chapters = b.getJSONArray("chapters");
			int words = 0;
			for (Object c : chapters) {
				for (Object t : ((JSONObject) c).getJSONArray("text") == null ? new JSONArray() : ((JSONObject) c).getJSONArray("text")) words += t.toString().length();
			}
			sb.append("<tr><td><a href=\"/info/").append(b.getString("id")).append(".html\">").append(b.getString("name")).append("</a></td><td><a href=\"/book/")
					.append(b.getString("id")).append("/index.html\">目录</a> <a href=\"/book/").append(b.getString("id")).append('/').append(chapters.size()).append(".html\">")
					.append(chapters.getJSONObject(chapters.size() - 1).getString("title")).append("</a></td><td>").append(b.getString("author")).append("</td><td>")
					.append(words).append("字</td><td></td><td>").append(b.getString("status")).append("</td></tr>");
		}
		sb.append("</tbody></table>");
		return "<dl id=\"content\">" + (search ? sb : "<dd>" + sb + "</dd>") + "</dl><div class=\"pagelink\"><em>" + page + "/" + pages + "</em><a class=\"last\">" + pages + "</a></div>";
	}

	private static String link(JSONArray chapters, int i) {
		return "<a href=\"" + (i + 1) + ".html\">" + chapters.getJSONObject(i).getString("title") + "</a>";
	}

	/** 目录：info 为信息页(/book/N/)，page 为 yisouxiaoshuo 的目录页号. */
	private static String index(String site, JSONArray chapters, boolean info, int page) {
		StringBuilder sb = new StringBuilder();
		int size = chapters.size();
		if (info && site.equals("biquge")) {
			sb.append("<div class=\"box_con\"><div id=\"list\"><dl><dt>最新章节</dt><dd>").append(link(chapters, size - 1)).append("</dd><dt>正文</dt>");
			for (int i = 0; i < size; i++) sb.append("<dd>").append(link(chapters, i)).append("</dd>");
			return sb.append("</dl></div></div>").toString();
		} else if (info && site.equals("junzijuyi")) {
			for (int i = 0; i < size; i++) sb.append("<dd>").append(link(chapters, i)).append("</dd>");
			return "<dl class=\"book_list\"><dt>目录</dt>" + sb + "</dl>";
		} else if (info && site.equals("suimeng")) {
			for (int i = 0; i < size; i++) sb.append("<li>").append(link(chapters, i)).append("</li>");
			return "<div class=\"list_box\"><ul>" + sb + "</ul></div>";
		} else if (info || page > 0 != site.equals("yisouxiaoshuo")) { // 其余的信息页；分页目录只有 yisouxiaoshuo 有
			return null;
		} else if (site.equals("bixiawenxue")) {
			// 四章一行按列排：页面上依次是第 4、1、3、2 章，余下的三章为第 1、3、2 章
			int[] four = {3, 0, 2, 1}, three = {0, 2, 1};
			for (int i = 0; i < size; i++) {
				int g = i / 4 * 4, k = size - g >= 4 ? four[i - g] : size - g == 3 ? three[i - g] : i - g;
				sb.append("<dd>").append(link(chapters, g + k)).append("</dd>");
			}
			return "<div id=\"TabCss\"><dl><dt>正文</dt>" + sb + "</dl></div>";
		} else if (site.equals("23wxc") || site.equals("changfengwenxue")) {
			for (int i = 0; i < (size + 2) / 3 * 3; i++) {
				sb.append(i % 3 == 0 ? "<tr>" : "").append("<td class=\"L\">").append(i < size ? link(chapters, i) : "&nbsp;").append("</td>").append(i % 3 == 2 ? "</tr>" : "");
			}
			return "<table><tbody>" + sb + "</tbody></table>";
		} else if (site.equals("dajiadushuyuan")) {
			for (int i = 0; i < size; i++) sb.append("<li>").append(link(chapters, i)).append("</li>");
			return "<div id=\"booktext\"><ul>" + sb + "</ul></div>";
		} else if (site.equals("shuhaha")) {
			for (int i = 0; i < size; i++) sb.append("<li><strong>").append(link(chapters, i)).append("</strong></li>");
			return "<div class=\"insert_list\"><dl><dt>正文</dt><dd><ul>" + sb + "</ul></dd></dl></div>";
		} else if (site.equals("yisouxiaoshuo") && (page - 1) * 2 < size) {
			for (int i = (page - 1) * 2; i < Math.min(size, page * 2); i++) sb.append("<li><span>").append(link(chapters, i).replace("<a ", "<a class=\"common\" ")).append("</span></li>");
			return "<div class=\"category\"><ul>" + sb + "</ul></div><div class=\"pager\"><div class=\"wrap\">"
					+ (page > 1 ? "<a class=\"common\" href=\"index_" + (page - 1) + ".html\"><span class=\"prev\">上一页</span></a>" : "")
					+ (page * 2 < size ? "<a class=\"common\" href=\"index_" + (page + 1) + ".html\"><span class=\"next\">下一页</span></a>" : "") + "</div></div>";
		}
		return null;
	}

	/** 第 n 章(共 total 章)的正文，按站点样式排版. */
	private static String content(String site, JSONArray text, int n, int total) {
		StringBuilder lines = new StringBuilder();
		switch (site) {
		case "23wxc":
		case "changfengwenxue":
			for (Object t : text) lines.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(t).append("<br /><br />");
			return "<dl><dd id=\"contents\">" + lines + "<div class=\"ad\">本站推荐</div></dd></dl>";
		case "biquge":
			for (Object t : text) lines.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(t).append("<br><br>");
			return "<div class=\"box_con\"><div id=\"content\">" + lines + "<script>readx();</script></div></div>";
		case "bixiawenxue":
		case "dajiadushuyuan":
			for (int i = 1; i < text.size(); i++) lines.append("<br>").append(text.get(i));
			return "<div id=\"" + (site.equals("bixiawenxue") ? "content" : "content1") + "\">" + AD0 + "<br>" + text.get(0) + "<br>" + AD2 + lines + "<div>广告</div></div>";
		case "jiujiuxiaoshuo":
			for (Object t : text) lines.append("<p>").append(t).append("</p>");
			return "<div class=\"view_content\"><div id=\"view_content_txt\">" + lines + "</div></div><div class=\"view_page\"><b>" + n + "</b>/<b>" + total + "</b></div>";
		case "junzijuyi":
			return "<p class=\"Book_Text\">" + String.join("<br>", text.toJavaList(String.class)) + "</p>";
		case "shuhaha":
			return "<div id=\"BookText\">" + String.join("<br>", text.toJavaList(String.class)) + "</div>";
		case "suimeng":
			return "<div class=\"Con box_con\"><div class=\"box_box\"><script>ad(1);</script>" + String.join("<br>", text.toJavaList(String.class)) + "<script>ad(2);</script></div></div>";
		case "yisouxiaoshuo":
			for (Object t : text) lines.append("&nbsp;&nbsp;").append(t).append("<br><br>");
			return "<div id=\"txt\">天才壹秒記住『夜读书屋』<br><br>" + lines + "</div>";
		default:
			return null;
		}
	}
}
