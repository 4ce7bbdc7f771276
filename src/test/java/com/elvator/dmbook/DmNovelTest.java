/*
 * Exercises DmNovelRead against the api.example host of the replacement server. A first read saves
 * the novel, and the online bookshelf then reopens it with chapter pages of 20 ending in a 加载更多
 * row. Reading past a page's end, or paging on, fetches more chapters. A failed request is
 * retried, and syncChapters for a novel whose count has grown refetches the page it holds.
 * Expected chapter names for page 1 are read from the stub data file.
 */
package com.elvator.dmbook;

import static com.elvator.Gestures.chapterFile;
import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elvator.Gestures;
import com.elvator.book.BookContentRead;
import com.elvator.book.BookList;
import com.elvator.book.records.RecordsListActivity;
import com.elvator.dmbook.bean.Chapter;
import com.elvator.dmbook.bean.Novel;
import com.elvator.stubs.ApiBook;
import com.elvator.stubs.ReplacementServer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** A saved novel of the older novel service (api.example) opened from the online bookshelf: chapter pages of 20, chapters read from their ZIPs. */
@RunWith(RobolectricTestRunner.class)
public class DmNovelTest {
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

	/** 江村纪事 of the api host, known with the given chapter count. */
	private static Novel jiangcun(int chapterCount) {
		Novel novel = new Novel();
		novel.setId(7);
		novel.setName("江村纪事");
		novel.setChapterCount(chapterCount);
		return novel;
	}

	@Test
	public void chapterPagesOfTwentyAndChaptersFromTheirZipsInTheReader() throws Exception {
		Novel novel = jiangcun(22);
		new DmNovelRead(novel, 0, null, 0).next(app, null);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("第一章 春水\n开春的江水涨了，渡口的石阶又淹了两级。\n", chapterFile());
		shadowOf(app).clearNextStartedActivities();

		BookList home = Gestures.launch();
		choose(home.mListView, "网络书架");
		RecordsListActivity shelf = Gestures.<RecordsListActivity>started(home).get();
		ListView list = shelf.mListView;
		choose(list, "江村纪事");
		choose(list, "阅读");
		waitFor(() -> spoken().contains("加载成功"));
		// Page 1 rows are the header, the current chapter, chapters 2 to 20 from the data, then
		// 加载更多: 2 + 19 + 1 = 22 rows.
		List<String> page1 = new ArrayList<>(Arrays.asList("章节跳转,共2页，每一页包含20个章节项目。当前第1页", "第一章 春水,当前章节"));
		JSONArray chapters = JSON.parseArray(new String(Files.readAllBytes(new File("stubs/data/api.example/novels.json").toPath()), "UTF-8"))
				.getJSONObject(0).getJSONArray("chapters");
		// i starts at 1 because chapter 0 is already in the list as the current row.
		for (int i = 1; i < 20; i++) page1.add(chapters.getJSONObject(i).getString("name"));
		page1.add("加载更多");
		assertEquals(page1, rows(list));

		// past the page's last chapter the reader asks for the next page
		choose(list, "第二十章 归人");
		waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
		assertTrue(chapterFile().startsWith("第二十章 归人\n"));
		BookContentRead reader = Robolectric.buildActivity(BookContentRead.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		// The page view's content description carries the chapter text, so the reader has chapter
		// 20 loaded.
		assertTrue(BookContentRead.getPageView().getContentDescription().toString().contains("在外做工的人陆续回来"));
		// Key 0 goes to chapter 21, which lies on page 2 and must be fetched.
		Gestures.press(reader, KeyEvent.KEYCODE_0);
		waitFor(() -> chapterFile().equals("第二十一章 守岁\n除夕夜，灯火一直亮到天明。\n"));

		choose(list, "加载更多");
		// Page 2 shows four rows, the last two being the two remaining chapters.
		waitFor(() -> rows(list).size() == 4);
		assertEquals("章节跳转,共2页，每一页包含20个章节项目。当前第2页", rows(list).get(0));
		assertEquals(Arrays.asList("第二十一章 守岁", "第二十二章 新年"), rows(list).subList(2, 4));
		choose(list, "第二十二章 新年");
		waitFor(() -> chapterFile().equals("第二十二章 新年\n新年的第一条船，载着鞭炮声离了岸。\n"));
		Gestures.swipe(BookContentRead.getPageView(), -500, 0);
	}

	@Test
	public void aFailedRequestIsTriedAgain() throws Exception {
		HttpHandler api = new ApiBook(server);
		AtomicBoolean failed = new AtomicBoolean();
		// The first request gets a 500 with an empty body and sets the flag, and every later
		// request reaches the real stub, so the chapter only arrives if the failed request is
		// tried again.
		server.addHost("api.example", ex -> {
			if (failed.getAndSet(true)) api.handle(ex);
			else ReplacementServer.send(ex, 500, "text/plain", new byte[0]);
		});
		Novel novel = jiangcun(22);
		new DmNovelRead(novel, 0, null, 0).next(app, null);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("第一章 春水\n开春的江水涨了，渡口的石阶又淹了两级。\n", chapterFile());
	}

	@Test
	public void syncOfAGrownNovelRefetchesTheHeldPage() {
		Novel novel = jiangcun(21);
		Chapter held = new Chapter();
		held.setName("第二十一章 守岁");
		List<String> names = new ArrayList<>();
		// Built with a count of 21 and one held chapter, the sync returns two chapters, so it
		// refetched the page from the server instead of keeping the held list.
		for (Chapter c : new DmNovelRead(novel, 2, Collections.singletonList(held), 0).syncChapters()) names.add(c.getName());
		assertEquals(Arrays.asList("第二十一章 守岁", "第二十二章 新年"), names);
	}
}
