/*
 * Runs the site parsers against pages served by the replacement server. DingdianxueStrategy is
 * taken through category paging, keyword search, its chapter list and one chapter read. Each
 * SiteStrategy in the table is tested through a reader rebuilt from a saved novel. Reading goes
 * through NovelChapterReader.next, which writes the chapter to the file Gestures.chapterFile
 * returns, and each check asserts that the story text is there and page clutter is gone.
 */
package com.elvator.crawlerbook;

import static com.elvator.Gestures.chapterFile;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.parser.DingdianxueStrategy;
import com.elvator.crawlerbook.parser.SiteStrategy;
import com.elvator.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The fixed site parsers, each reading a novel from pages in its site's shape as the online novel reader uses them. */
@RunWith(RobolectricTestRunner.class)
public class SiteParsersTest {
	/**
	 * The chapter names every sample novel has, in order.
	 */
	private static final List<String> CHAPTERS = Arrays.asList("第一章 出山", "第二章 渡河", "第三章 夜市", "第四章 见海");
	private final ReplacementServer server = new ReplacementServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Maps chapters to their names and anything else to novel names; an element of any other type
	 * makes the cast throw ClassCastException.
	 */
	private static List<String> names(List<?> items) {
		List<String> names = new ArrayList<>();
		for (Object o : items) names.add(o instanceof CrawlChapter ? ((CrawlChapter) o).getName() : ((CrawlNovel) o).getNovelName());
		return names;
	}

	/** Reads chapter index of the reader in the reader; answers the chapter file's text. */
	private String read(NovelChapterReader reader, int index, String title) throws Exception {
		// Deleting the file first means the wait below can only match text written by this read,
		// not text left by an earlier site.
		new File(app.getFilesDir(), "smbook.txt").delete();
		reader.next(app, index);
		waitFor(() -> chapterFile().startsWith(title + "\n\n"));
		return chapterFile();
	}

	@Test
	public void dingdianxueListsSearchesAndReads() throws Exception {
		DingdianxueStrategy site = new DingdianxueStrategy();
		assertTrue(site.switchCategory(1));
		assertEquals(Arrays.asList("山海行", "云中剑"), names(site.loadNovels()));
		// Repeating switchCategory with the same category moves to its next page: two pages of
		// novels, then false once none is left.
		assertTrue(site.switchCategory(1));
		assertEquals(Arrays.asList("星河渡"), names(site.loadNovels()));
		assertFalse(site.switchCategory(1));
		// A different category, 11, starts again from its first page.
		site.switchCategory(11);
		assertEquals(Arrays.asList("云中剑", "山城晚灯"), names(site.loadNovels()));

		// as the voice search does it
		site.setKeyword("山");
		// Category 0 with a keyword set runs the search.
		site.switchCategory(0);
		List<CrawlNovel> found = site.loadNovels();
		assertEquals(Arrays.asList("山海行", "山城晚灯"), names(found));
		CrawlNovel novel = found.get(0);
		assertEquals("林一[连载]", novel.getAuthor() + "[" + novel.getStatus() + "]");
		assertEquals("第四章 见海", novel.getLastChapter());
		site.switchNovel(novel);
		List<CrawlChapter> chapters = site.getChapters();
		assertEquals(CHAPTERS, names(chapters));
		// Index 1 is the second chapter, 第二章 渡河.
		String text = read(new NovelChapterReader(site, novel, chapters, 0), 1, "第二章 渡河");
		assertTrue(text.contains("大河横在面前，船夫说要等风停。") && text.contains("他坐在岸边，数着浪花等到天黑。") && !text.contains("本站推荐"));
	}

	@Test
	public void eachSavedSiteNovelReadsItsChapterListAndAChapter() throws Exception {
		String[][] sites = {{"BiqugeStrategy", "biquge.example"}, {"BixiawenxueStrategy", "bixiawenxue.example"}, {"ChangfengwenxueStrategy", "changfengwenxue.example"},
				{"DajiadushuyuanStrategy", "dajiadushuyuan.example"}, {"JiujiuxiaoshuoStrategy", "jiujiuxiaoshuo.example"}, {"JunzijuyiStrategy", "junzijuyi.example"},
				{"ShuhahaStrategy", "shuhaha.example"}, {"SuimengxiaoshuoStrategy", "m.suimeng.cc"}, {"YisouxiaoshuoStrategy", "yisouxiaoshuo.example"}};
		for (String[] s : sites) {
			// a shelf row holds the strategy and the novel; the reader is rebuilt from them
			CrawlNovel novel = new CrawlNovel();
			novel.setNovelName("山海行");
			novel.setbInfoUrl("http://" + s[1] + "/book/1/");
			// Each site's last-chapter URL has its own shape: Jiujiu uses a chapter page, Yisou an
			// index_1 page and every other site index.html.
			novel.setLastChapterUrl("http://" + s[1] + (s[0].startsWith("Jiujiu") ? "/book/1/1.html" : s[0].startsWith("Yisou") ? "/book/1/index_1.html" : "/book/1/index.html"));
			NovelChapterReader reader = new NovelChapterReader();
			reader.setStrategy(SiteStrategy.valueOf(s[0]));
			reader.setCrawlNovel(novel);
			reader.setBookName("山海行");
			// The Jiujiu sample names its chapters by page number, so its expected list and title
			// are 1 to 4 instead of CHAPTERS.
			boolean pages = s[0].startsWith("Jiujiu");
			assertEquals(s[0], pages ? Arrays.asList("1", "2", "3", "4") : CHAPTERS, names(reader.syncChapters()));
			String text = read(reader, 1, pages ? "2" : "第二章 渡河");
			assertTrue(s[0] + text, text.contains("大河横在面前，船夫说要等风停。") && text.contains("他坐在岸边，数着浪花等到天黑。"));
			// (?s) lets . cross line breaks, so a clutter phrase anywhere in the multi-line
			// chapter text fails the check.
			assertFalse(s[0] + text, text.matches("(?s).*(為您提供|跪求|天才壹秒|readx|script|广告|本站推荐).*"));
		}
	}
}
