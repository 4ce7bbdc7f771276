/*
 * Drives the bookstore list and the reader under Robolectric against a local ReplacementServer
 * that is started before each test and stopped after it. Some tests call CrawlNovelReader.next
 * directly to check chapter loading when pages fail, are missing, lack their text or answer late.
 * Results are read from the text Gestures.chapterFile gives, the spoken messages, the items of the
 * store list and rows of the record and download providers. The store field is set by each test
 * that opens a category, and downloaded reads through it, so it can only run after openCategory.
 * The site1 helper puts a path filter in front of site1.example, and shanhaixing builds a reader
 * from the chapter rules in site.json.
 */
package com.elvator.newcrawler;

import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.waitFor;
import static com.elvator.newcrawler.BookStoreTest.items;
import static com.elvator.newcrawler.BookStoreTest.last;
import static com.elvator.newcrawler.BookStoreTest.open;
import static com.elvator.newcrawler.BookStoreTest.openCategory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.Gestures;
import com.elvator.book.BookContentRead;
import com.elvator.book.BookStoreListActivity;
import com.elvator.book.download.DownloadTable;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.records.RecordProvider;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.stubs.NovelSite;
import com.elvator.stubs.ReplacementServer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** A crawled novel of the sample sites read online, downloaded and built into a file, from its details in the online bookstore. */
@RunWith(RobolectricTestRunner.class)
public class CrawlReadTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server, started in
	 * startServer and stopped in stopServer.
	 */
	private final ReplacementServer server = new ReplacementServer();
	/**
	 * Set by the tests that open a category; downloaded queries through it, so it must be set
	 * before that call.
	 */
	private BookStoreListActivity store;

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Sends a full press, down then up, of one key. The tests press KEYCODE_0 and then wait for
	 * the following chapter.
	 */
	private static void press(BookContentRead reader, int key) {
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	@Test
	public void readOnlineChapterListThenChaptersInTheReaderSkippingAMissingOne() throws Exception {
		// The list goes from the category's three entries, to a list whose third entry starts with
		// 星河渡, to a menu holding 在线阅读, and then to a chapter list of five items: one leading item
		// and four chapters.
		store = openCategory(2, 0);
		waitFor(() -> items(store).size() == 3);
		open(store, 2);
		waitFor(() -> items(store).size() == 3 && items(store).get(2).startsWith("星河渡"));
		open(store, 2);
		waitFor(() -> items(store).contains("在线阅读"));
		open(store, 2);
		waitFor(() -> items(store).size() == 5);
		assertEquals(Arrays.asList("第一章 小舟", "第二章 起航", "第三章 迷雾", "第四章 彼岸"), items(store).subList(1, 5));
		// Index 1 is the first chapter, since item 0 is not a chapter. Opening it must write
		// smbook.txt in the files dir and start the reader with that path as BookPathName.
		open(store, 1);
		// Peeking leaves the intent in place until it exists; getNextStartedActivity then takes
		// it.
		waitFor(() -> shadowOf(store).peekNextStartedActivity() != null);
		Intent intent = shadowOf(store).getNextStartedActivity();
		assertEquals(new File(store.getFilesDir(), "smbook.txt").getAbsolutePath(), intent.getStringExtra("BookPathName"));
		assertEquals("第一章 小舟\n\n河边拴着一叶小舟，船头挂着一盏灯。\n", Gestures.chapterFile());
		// The reader is built from that same intent, so it reads the same smbook.txt.
		ActivityController<BookContentRead> controller = Robolectric.buildActivity(BookContentRead.class, intent).setup();
		BookContentRead reader = controller.get();

		// The first press gives chapter two. After the second press the reader must land on
		// chapter four and speak the skip message, so chapter three is the one that is passed
		// over.
		press(reader, KeyEvent.KEYCODE_0);
		waitFor(() -> Gestures.chapterFile().startsWith("第二章 起航"));
		press(reader, KeyEvent.KEYCODE_0);
		waitFor(() -> Gestures.chapterFile().startsWith("第四章 彼岸"));
		assertTrue(spoken().contains("章节资源不存在，跳过一个章节"));
		// Reading online must put exactly one book on the shelf. Its column 1 holds JSON whose
		// bookName is 星河渡.
		Cursor books = store.getContentResolver().query(RecordProvider.myBooksUri, null, null, null, null);
		assertTrue(books.moveToFirst());
		assertEquals("星河渡", JSON.parseObject(books.getString(1)).getString("bookName"));
		assertEquals(1, books.getCount());
		books.close();
		controller.pause().stop().destroy();
	}

	/** 山海行 of the sample site as the online shelf keeps it, at chapter index; its chapter rules without or with the clean rule. */
	private static CrawlNovelReader shanhaixing(int index, boolean clean) throws Exception {
		// The rules.chapter value in the site's data file is itself a JSON string, so it is parsed
		// a second time into Chapter.
		Chapter rules = JSON.parseObject(JSON.parseObject(new String(Files.readAllBytes(new File("stubs/data/site1.example/site.json").toPath()), "UTF-8"))
				.getJSONObject("rules").getString("chapter"), Chapter.class);
		// Setting the clean rule to null leaves only the other chapter rules in effect.
		if (!clean) rules.setClean(null);
		CrawlNovel novel = new CrawlNovel();
		novel.setName("山海行");
		novel.setChaptersUrl("http://site1.example/book/1/");
		// Here next loads the chapter at index, counted from 0. Index 0 gives 第一章, index 1 the
		// page /book/1/2.html, and index 2 gives 3.html (第三章 夜市).
		return new CrawlNovelReader(rules, novel, null, index);
	}

	/** site1.example, but the pages of 山海行 whose path the filter answers with its own status (0: the site's page). */
	private void site1(java.util.function.ToIntFunction<String> filter) {
		// The site handler is built once, and the host registered below wraps it.
		HttpHandler site = new NovelSite(server, "site1.example");
		server.addHost("site1.example", ex -> {
			// The filter sees only the path. For example, a filter that gives 500 for
			// /book/1/2.html makes that page fail while every other path is served by the site.
			int code = filter.applyAsInt(ex.getRequestURI().getPath());
			if (code == 0) site.handle(ex);
			else ReplacementServer.send(ex, code, "text/html; charset=utf-8", "<html><body><h1>第二章 渡河</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		});
	}

	/** Waits up to 20 s (two rounds of retries with the reachability page down take about 12). */
	private static void waitLong(java.util.function.BooleanSupplier done) throws InterruptedException {
		// A timeout in waitFor shows as an AssertionError. The first one is caught and the wait
		// starts over, so only a second timeout fails the test.
		try {
			waitFor(done);
		} catch (AssertionError e) {
			waitFor(done);
		}
	}

	@Test
	public void aChapterThatKeepsFailingWhileTheNetworkSeemsDownIsSkippedAfterOneMoreRound() throws Exception {
		// Every fetch of 2.html answers 500, and all other paths pass through.
		site1(path -> path.equals("/book/1/2.html") ? 500 : 0);
		// the reachability page does not answer either, as when the device is offline
		server.addHost("www.baidu.com", ex -> ReplacementServer.send(ex, 503, "text/plain", new byte[0]));
		// Starting at index 1 asks for the failing 2.html. The test expects chapter three's text
		// to end up in the chapter file.
		shanhaixing(1, true).next(RuntimeEnvironment.getApplication(), null);
		waitLong(() -> Gestures.chapterFile().startsWith("第三章 夜市"));
	}

	@Test
	public void aMissingLastChapterEndsTheLoadSoAnotherChapterOpensAtOnce() throws Exception {
		// Only 4.html, the last chapter, answers 404.
		site1(path -> path.equals("/book/1/4.html") ? 404 : 0);
		CrawlNovelReader novel = shanhaixing(2, true);
		novel.next(RuntimeEnvironment.getApplication(), null);
		waitFor(() -> Gestures.chapterFile().startsWith("第三章 夜市"));
		// The reader is started from the intent that the first next call left on the application.
		ActivityController<BookContentRead> controller = Robolectric.buildActivity(BookContentRead.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		// Pressing 0 asks for chapter four, whose 404 must lead to the skip message.
		press(controller.get(), KeyEvent.KEYCODE_0);
		waitFor(() -> spoken().contains("章节资源不存在，跳过一个章节"));
		// With 1 as the second argument, next must open 第二章 渡河 straight away, and the loading
		// message must never have been spoken.
		novel.next(RuntimeEnvironment.getApplication(), 1);
		waitFor(() -> Gestures.chapterFile().startsWith("第二章 渡河"));
		assertFalse(spoken().contains("正在加载章节内容"));
		controller.pause().stop().destroy();
	}

	@Test
	public void aChapterPageWithoutItsTextIsLoadedAgain() throws Exception {
		// Counts only fetches of 2.html, because && stops before getAndIncrement for other paths.
		// The first fetch reads 0 and gets a 200 page holding just the heading. Later fetches read
		// 1 or more, give 0 and are served by the site.
		AtomicInteger served = new AtomicInteger();
		site1(path -> path.equals("/book/1/2.html") && served.getAndIncrement() == 0 ? 200 : 0);
		shanhaixing(1, false).next(RuntimeEnvironment.getApplication(), null);
		// The page must be fetched again until the real text arrives, and the file must still
		// start with the heading and a blank line.
		waitFor(() -> Gestures.chapterFile().contains("大河横在面前，船夫说要等风停。"));
		assertTrue(Gestures.chapterFile().startsWith("第二章 渡河\n\n"));
	}

	@Test
	public void aPreloadThatEndsAfterTheReaderMovedOnIsNotShownForTheNextChapter() throws Exception {
		// the first fetch of chapter 2 (the preload after chapter 1) answers only when let
		CountDownLatch slow = new CountDownLatch(1);
		// chapter2 counts fetches of 2.html as they arrive. chapter3 is raised only after handle
		// returns, so it counts 3.html pages already answered.
		AtomicInteger chapter2 = new AtomicInteger(), chapter3 = new AtomicInteger();
		HttpHandler site = new NovelSite(server, "site1.example");
		server.addHost("site1.example", ex -> {
			String path = ex.getRequestURI().getPath();
			// Only the first fetch of 2.html blocks its handler thread on the latch. An interrupt
			// ends the wait and the page is served anyway.
			if (path.equals("/book/1/2.html") && chapter2.getAndIncrement() == 0) {
				try {
					slow.await();
				} catch (InterruptedException e) {
				}
			}
			site.handle(ex);
			if (path.equals("/book/1/3.html")) chapter3.incrementAndGet();
		});
		CrawlNovelReader reader = shanhaixing(0, true);
		android.app.Application app = RuntimeEnvironment.getApplication();
		reader.next(app, null);
		// chapter2 == 1 means the preload of chapter 2 has arrived and is being held.
		waitFor(() -> Gestures.chapterFile().startsWith("第一章 出山") && chapter2.get() == 1);
		reader.next(app, null);
		// The second request for 2.html passes straight through. chapter3 == 1 means the preload
		// of chapter 3 has been answered.
		waitFor(() -> Gestures.chapterFile().startsWith("第二章 渡河") && chapter3.get() == 1);
		// The 300 ms before release and the 500 ms after it give the held chapter 2 answer time to
		// come back before the third next.
		Thread.sleep(300);
		slow.countDown();
		Thread.sleep(500);
		// The third next must show chapter three with its own text, not the late chapter 2 page.
		reader.next(app, null);
		waitFor(() -> Gestures.chapterFile().startsWith("第三章 夜市"));
		assertTrue(Gestures.chapterFile().contains("镇上的夜市灯火通明。"));
	}

	@Test
	public void downloadANovelFileWithOneLineAndWithAChoiceOfLines() throws Exception {
		Gestures.signApp();
		store = openCategory(2, 0);
		waitFor(() -> items(store).size() == 3);
		open(store, 0);
		// Index 3 of these details is 下载.
		waitFor(() -> items(store).equals(Arrays.asList("类型：玄幻奇幻", "简介", "在线阅读", "下载")));
		open(store, 3);
		File file = downloaded("http://site1.example/files/1.txt", "山海行");
		// The file must sit in a folder named after the site, 青竹书苑, under the book's name.
		assertEquals("青竹书苑/山海行.txt", file.getParentFile().getName() + "/" + file.getName());
		// The file must begin with the name, an author line, a blank line and then the first
		// chapter's heading.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("山海行\n作者：林一\n\n第一章 出山\n"));
		assertTrue(spoken().contains("书籍已加入下载列表"));

		Gestures.swipe(store.mListView, -500, 0);
		open(store, 1);
		waitFor(() -> items(store).equals(Arrays.asList("类型：仙侠修真", "简介", "在线阅读", "下载")));
		open(store, 3);
		// For this book, 下载 opens a choice of lines: a heading item 电信线路 and one line, 线路1, at
		// index 1. Choosing it downloads 2.zip.
		waitFor(() -> items(store).equals(Arrays.asList("电信线路", "线路1")));
		assertTrue(spoken().contains("下载线路选择"));
		open(store, 1);
		assertEquals("云中剑.zip", downloaded("http://site1.example/files/2.zip", "云中剑").getName());

		// a site without detail rules shows what its list gave; its source (31) gets the link from the service host
		store = openCategory(3, 1);
		// The details are checked right after open, without waiting. They have no 在线阅读, so 下载 is
		// at index 2.
		waitFor(() -> items(store).size() == 1);
		open(store, 0);
		assertEquals(Arrays.asList("类型：武侠", "简介", "下载"), items(store));
		open(store, 2);
		assertEquals("江湖夜雨.txt", downloaded("http://site2.example/files/2.txt", "江湖夜雨").getName());
	}

	/** Waits until the download list has url under title and the download has ended well; answers its file. */
	private File downloaded(String url, String title) throws InterruptedException {
		// A one-element array lets the lambda hand its result out, because a lambda can only use
		// effectively final locals.
		String[] hint = new String[1];
		waitFor(() -> {
			Cursor c = store.getContentResolver().query(DownloadTable.CONTENT_URI, new String[] {"hint", "status"}, "uri=? and title=?",
					new String[] {url, title}, null);
			// A row counts only when its status is 200. Until then hint stays null and waitFor
			// keeps polling.
			hint[0] = c.moveToFirst() && c.getInt(1) == 200 ? c.getString(0) : null;
			c.close();
			return hint[0] != null;
		});
		// The hint column holds the file's URI. new File(URI) throws IllegalArgumentException
		// unless the URI is an absolute file: URI.
		return new File(URI.create(hint[0]));
	}

	@Test
	public void buildAFileFromTheChaptersAfterTheConfirmationIsQueuedInNovelmakes() throws Exception {
		store = openCategory(2, 1);
		waitFor(() -> items(store).size() == 1);
		open(store, 0);
		waitFor(() -> items(store).equals(Arrays.asList("类型：都市生活", "简介", "在线阅读", "制作下载")));
		// Index 3 is 制作下载. Choosing it must show a message starting with 该书籍暂未提供下载链接, and
		// confirming it must start a service.
		open(store, 3);
		assertTrue(last().startsWith("该书籍暂未提供下载链接"));
		Gestures.confirm();
		waitFor(() -> shadowOf(store).peekNextStartedService() != null);
		Intent command = shadowOf(store).getNextStartedService();
		// The service is created from the captured intent and handed one start command (flags 0,
		// startId 1).
		ServiceController<NovelmakeService> service = Robolectric.buildService(NovelmakeService.class, command).create().startCommand(0, 1);
		assertEquals("小说已加入下载列表", last());
		// The book's row in novelMakes must hold the site name and the /book/4/ chapter list in
		// its bookitem JSON, and the reader's class name in bookitemclass.
		Cursor row = store.getContentResolver().query(RecordProvider.novelMakesUri, new String[] {"bookitem", "bookitemclass", "status"},
				"title=?", new String[] {"山城晚灯"}, null);
		assertTrue(row.moveToFirst());
		JSONObject book = JSON.parseObject(row.getString(0));
		assertEquals("青竹书苑", book.getString("webSite"));
		assertEquals("http://site1.example/book/4/", book.getJSONObject("crawlNovel").getString("chaptersUrl"));
		assertEquals(CrawlNovelReader.class.getName(), row.getString(1));
		assertEquals(190, row.getInt(2));
		row.close();
		service.destroy();
	}
}
