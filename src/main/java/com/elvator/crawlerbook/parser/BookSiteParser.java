/*
 * Scrapes one book site through fetchDocument from BaseSiteParser. getChapters walks a paginated
 * chapter index, starting at the novel's lastChapterUrl and following the pager's "next" link
 * until a page has none. It then marks the chapters as loaded and counts the request in the
 * inherited fields. getContent guesses the chapter body as the element with the most br children,
 * filtering out short br runs. It falls back to the element with the most p children.
 */
package com.elvator.crawlerbook.parser;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookSiteParser extends BaseSiteParser {
	// 获取文章内容
	@Override
	public String getContent(CrawlChapter crawlChapter) {
		String crawlChapterUrl = crawlChapter.getUrl();
		Log.d(crawlChapterUrl);

		Element body = fetchDocument(crawlChapterUrl);
		ArrayList<Element> contentNodes = body.getAllElements();
		String[] selectors = { "br", "p" };
		// "br" is tried first. "p" is the fallback and returns unconditionally.
		for (String selector : selectors) {
			Element targetNode = null;
			int maxLen = 0;
			for (int i = 0; i < contentNodes.size(); i++) {
				Element e = contentNodes.get(i);
				Elements children = e.children();
				Iterator<Element> ite = children.iterator();
				while (ite.hasNext()) {
					// Keeps only the children whose tag matches the current selector, so the count
					// below measures that kind of line break.
					if (!ite.next().tagName().equals(selector)) {
						ite.remove();
					}
				}
				Elements matching = children.select(selector);
				// Because of >=, ties go to the later element in document order, which favours
				// deeper, more specific containers.
				if (matching.size() >= maxLen) {
					maxLen = matching.size();
					targetNode = e;
				}
			}

			if (selector.equals("p")) {
				return targetNode.text();
			} else {

				StringBuilder sb = new StringBuilder();
				String content = targetNode.html().replace("&nbsp;", " ").replaceAll("<!--.*-->", "");
				// Splits the container's HTML at every tag. The text before each tag is one
				// segment, and only an exact "<br>" counts as a line break.
				Matcher matcher = Pattern.compile("</?[a-z]+[^>]*>").matcher(content);
				StringBuilder runText = new StringBuilder();
				int count = 0;
				int start = 0;
				while (matcher.find()) {
					int end = matcher.end();
					String tag = matcher.group();
					String text = content.substring(start, end - tag.length());

					// Segments containing this site's inserted phrase are blanked.
					if (text.contains("天才壹秒記住")) {
						text = "";
					}

					// Text is kept only inside runs of at least three consecutive br-terminated
					// segments. For "a<br>b<br>c<br>d<div>", "a" and "b" are buffered, flushed
					// with "c" at the third br, and "d" is kept at the div, giving "abcd". For
					// "x<br>y<div>" nothing is kept.
					if (tag.equals("<" + selector + ">")) {
						count++;
						if (count > 3) {
							sb.append(text);
						} else if (count == 3) {
							sb.append(runText);
							sb.append(text);
							runText.delete(0, runText.length());
						} else {
							runText.append(text);
						}
					} else {
						if (count >= 3) {
							sb.append(text);
						}
						// Any other tag ends the run, and a run shorter than three discards its
						// buffered text.
						runText.delete(0, runText.length());
						count = 0;
					}
					start = end;
				}

				// Text after the last tag is kept only if a qualifying run is still open.
				if (count >= 3) {
					sb.append(content.substring(start));
				}

				Log.d(sb.toString());
				// An empty result falls through to the "p" attempt.
				if (sb.length() > 0) {
					return sb.toString();
				}
			}
		}
		return "";
	}

	@Override
	public List<CrawlChapter> getChapters() {
		String pageUrl = novel.getLastChapterUrl();
		List<CrawlChapter> crawlChapters = new ArrayList<>();
		do {
			Element chapterPage = fetchDocument(pageUrl);
			ArrayList<Element> chapterElements = chapterPage.select("div.category > ul > li > span > a.common");
			for (int i = 0; i < chapterElements.size(); i++) {
				Element element = chapterElements.get(i);
				String crawlChapterUrl = element.absUrl("href");
				String crawlChapterName = element.text();
				CrawlChapter crawlChapter = new CrawlChapter();
				crawlChapter.setUrl(crawlChapterUrl);
				Log.d(crawlChapterUrl);
				crawlChapter.setName(crawlChapterName);
				Log.d(crawlChapterName);
				crawlChapters.add(crawlChapter);
			}

			ArrayList<Element> elements = chapterPage.select("div.pager > div.wrap > a.common");
			pageUrl = null;
			for (Element element : elements) {
				// The pager anchor holding a span.next is the next page. If several match, the
				// last one wins.
				Element nextElement = element.select("span.next").first();
				if (nextElement != null) {
					pageUrl = element.absUrl("href");
				}
			}
		} while (pageUrl != null);
		chaptersLoaded = 1;
		chapterRequests++;

		return crawlChapters;

	}
}
