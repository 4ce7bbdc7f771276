/*
 * Drives BookStoreListActivity as the launcher opens it, against the sample sites of a replacement
 * server started and stopped around each test. The store shows levels of pages, and the helpers
 * read the current page's ListItem rows, move by vertical swipes and tap. openStore skips the
 * first-entry notice by presetting its preference before calling launchWithNotice. Tests cover the
 * notice, the site list and its failure, categories with paging, single-site and all-site search
 * with a left-swipe stop, and a novel's detail page. Spoken output is checked through
 * Gestures.spoken, mostly its last line.
 */
package com.elvator.newcrawler;

import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.elvator.Gestures;
import com.elvator.book.BookList;
import com.elvator.book.BookStoreListActivity;
import com.elvator.common.ContentDetailView;
import com.elvator.common.ListItem;
import com.elvator.common.view.ListItemModel;
import com.elvator.stubs.NovelSite;
import com.elvator.stubs.ReplacementServer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The online bookstore (网络书城) as the launcher's 网络书城 command opens it, against the replacement server's sample sites. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {
	/**
	 * Not final, because one test swaps it for a server whose data directory is empty.
	 */
	private ReplacementServer server = new ReplacementServer();
	private BookList home;
	private BookStoreListActivity store;

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The rows of the store's current page. */
	static List<ListItem> rows(BookStoreListActivity store) {
		// Before any level exists the store has no rows, so this answers an empty list instead of
		// dereferencing null.
		return store.getCurrentLevel() == null ? new ArrayList<>() : store.getCurrentLevel().getCurrentPage().getListModel();
	}

	static List<String> items(BookStoreListActivity store) {
		List<String> list = new ArrayList<>();
		for (ListItem item : rows(store)) list.add(item.itemText());
		return list;
	}

	/** Moves to row index of a freshly shown list (the first swipe reads row 0) and taps it. */
	static void open(BookStoreListActivity store, int index) {
		// Takes index + 1 swipes because the first one lands on row 0; reaching row 2 takes three.
		for (int i = 0; i <= index; i++) {
			Gestures.swipe(store.mListView, 0, 300);
		}
		Gestures.tap(store.mListView);
	}

	/** Takes the launcher's 网络书城 command; answers the activity it started, if any. */
	private Intent tapBookNetwork() {
		// Row 3 of the launcher list is the 网络书城 item, as the first test checks.
		home.mListView.setSelection(3);
		Gestures.tap(home.mListView);
		return shadowOf(home).getNextStartedActivity();
	}

	/** Opens the store as the launcher's 网络书城 command does for a user who has confirmed the notice before. */
	static BookStoreListActivity openStore() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Presetting the flag to false makes launchWithNotice start the store directly, with no
		// dialog to answer.
		PreferenceManager.getDefaultSharedPreferences(caller).edit().putBoolean("BookStoreListActivity_firsttime", false).commit();
		BookStoreListActivity.launchWithNotice(caller);
		return Robolectric.buildActivity(BookStoreListActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	/** Opens the store and enters the site at row index, then its category at row cate. */
	static BookStoreListActivity openCategory(int site, int cate) throws InterruptedException {
		BookStoreListActivity store = openStore();
		// Four rows means the site list, 全站搜索 plus three sites, has loaded.
		waitFor(() -> items(store).size() == 4);
		open(store, site);
		open(store, cate);
		return store;
	}

	@Test
	public void noticeOnFirstEntryOnlyConfirmOpensTheStore() throws Exception {
		home = Gestures.launch();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		assertEquals("网络书城", ((ListItemModel) home.mListView.getItemAtPosition(3)).getTransFormedCommonTitle().toString());
		// While the notice has never been confirmed, tapping starts nothing and shows the notice
		// dialog instead.
		assertNull(tapBookNetwork());
		assertTrue(last().startsWith("网络书城阅读提醒"));
		// A left swipe on the dialog's content cancels: nothing starts and the flag stays true, so
		// the notice shows again on the next tap.
		Gestures.swipe(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0), -500, 0);
		assertEquals("取消,返回", last());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(prefs.getBoolean("BookStoreListActivity_firsttime", true));

		assertNull(tapBookNetwork());
		assertTrue(last().startsWith("网络书城阅读提醒"));
		Gestures.confirm();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(BookStoreListActivity.class.getName(), started.getComponent().getClassName());
		// Confirming starts the store and clears the flag.
		assertFalse(prefs.getBoolean("BookStoreListActivity_firsttime", true));

		Dialog notice = ShadowDialog.getLatestDialog();
		started = tapBookNetwork();
		assertEquals(BookStoreListActivity.class.getName(), started.getComponent().getClassName());
		// The third tap starts the store directly: the latest dialog is still the old notice, now
		// hidden, so no new notice was made.
		assertTrue(notice == ShadowDialog.getLatestDialog() && !notice.isShowing());
	}

	@Test
	public void sitesAreListedAfterTheTwoCommandsAndAFailureSaysItsMessageAndGoesBack() throws Exception {
		store = openStore();
		waitFor(() -> items(store).size() == 4);
		assertEquals(Arrays.asList("全站搜索", "示例书店", "青竹书苑", "墨香书屋"), items(store));
		assertTrue(spoken().containsAll(Arrays.asList("网络书城选择界面", "加载成功")));

		server.stop();
		// With an empty temporary directory as the server's data, the store finds no sites, so it
		// speaks the message and finishes.
		server = new ReplacementServer(Files.createTempDirectory("nosites").toFile());
		server.start();
		BookStoreListActivity failed = openStore();
		waitFor(failed::isFinishing);
		assertEquals("暂无可用的小说站点，请稍后再试", last());
	}

	@Test
	public void categoriesNovelListAndItsNextPage() throws Exception {
		store = openStore();
		waitFor(() -> items(store).size() == 4);
		// Site row 2 is 青竹书苑 in the list above, and its categories end with 站内搜索.
		open(store, 2);
		assertEquals(Arrays.asList("玄幻", "都市", "站内搜索"), items(store));
		open(store, 0);
		waitFor(() -> items(store).equals(Arrays.asList("山海行-林一[连载]", "云中剑-沈舟[完本]", "加载更多")));
		assertEquals("山海行-林一[连载]，最新章节：第四章 见海，简介：少年背剑出山，一路向东看海。", rows(store).get(0).speakText());
		// Row 2 is 加载更多; tapping it puts the next page's novel in that row's place.
		open(store, 2);
		waitFor(() -> items(store).equals(Arrays.asList("山海行-林一[连载]", "云中剑-沈舟[完本]", "星河渡-苏青[连载]")));
	}

	@Test
	public void searchOneGbkSiteByKeyword() throws Exception {
		// Site 3, then row 2 of its categories, is the search entry, which asks for a keyword.
		store = openCategory(3, 2);
		assertEquals("请输入搜索关键字", last());
		Gestures.input("山");
		waitFor(() -> items(store).equals(Arrays.asList("山河旧梦-顾言[连载]")));
		waitFor(() -> spoken().contains("正在搜索，请稍后，您也可以左滑终止搜索！"));
	}

	@Test
	public void searchAllSitesAndTheSampleStoreWithCountsAndALeftSwipeStopsIt() throws Exception {
		store = openStore();
		waitFor(() -> items(store).size() == 4);
		open(store, 0);
		Gestures.input("山");
		waitFor(() -> items(store).equals(Arrays.asList("示例书店", "青竹书苑", "墨香书屋")));
		// Each site row's description gives that site's hit count for the keyword.
		assertEquals(Arrays.asList("1个", "2个", "1个"), descriptions(store));
		assertTrue(spoken().contains("搜索成功，搜索结果列表界面"));
		open(store, 1);
		waitFor(() -> items(store).equals(Arrays.asList("山海行-林一[连载]", "山城晚灯-何远[完本]")));

		// the second site answers only when let: a left swipe meanwhile stops the search with what was found
		CountDownLatch slow = new CountDownLatch(1);
		HttpHandler site2 = new NovelSite(server, "site2.example");
		// This handler blocks on the latch, so site2's answer is held back until countDown.
		server.addHost("site2.example", ex -> {
			try {
				slow.await();
			} catch (InterruptedException e) {
			}
			site2.handle(ex);
		});
		// Two left swipes back out of the result list and the per-site results to the site list.
		Gestures.swipe(store.mListView, -500, 0);
		Gestures.swipe(store.mListView, -500, 0);
		open(store, 0);
		Gestures.input("山");
		// Waits until the search result page's resultMap holds one entry while site2 is still held
		// by the latch.
		waitFor(() -> store.getCurrentLevel().getCurrentPage() instanceof SearchResultFragment
				&& ((SearchResultFragment) store.getCurrentLevel().getCurrentPage()).resultMap.size() == 1);
		// Left-swiping the search dialog stops the search; the latch is released only afterwards,
		// so site2's hits arrive too late to be listed.
		Gestures.swipe(ShadowDialog.getLatestDialog().getWindow().getDecorView(), -500, 0);
		slow.countDown();
		// 墨香书屋 is now missing, and the two sites that remain keep their earlier counts.
		assertEquals(Arrays.asList("示例书店", "青竹书苑"), items(store));
		assertEquals(Arrays.asList("1个", "2个"), descriptions(store));
		assertEquals("搜索结果界面", last());
	}

	@Test
	public void novelDetailsWithTypeFromItsPageIntroductionReadOnlineAndDownload() throws Exception {
		// Opens site 2 at category 0, then row 1 of its novels, 云中剑.
		store = openCategory(2, 0);
		waitFor(() -> items(store).size() == 3);
		open(store, 1);
		// The type row, 类型：仙侠修真, comes from the novel's own page.
		waitFor(() -> items(store).equals(Arrays.asList("类型：仙侠修真", "简介", "在线阅读", "下载")));
		assertTrue(spoken().contains("小说：云中剑详细信息列表"));
		// Row 1 is 简介, which starts ContentDetailView with the introduction as its ContentDetail
		// extra.
		open(store, 1);
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals(ContentDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals("一柄断剑，一段旧约。", detail.getStringExtra("ContentDetail"));
	}

	/**
	 * Collects each row's description text, used here for the per-site hit counts.
	 */
	static List<String> descriptions(BookStoreListActivity store) {
		List<String> list = new ArrayList<>();
		for (ListItem item : rows(store)) list.add(item.descriptionText());
		return list;
	}

	/**
	 * Answers the most recent spoken line; if nothing was spoken, the get throws
	 * IndexOutOfBoundsException.
	 */
	static String last() {
		List<String> said = spoken();
		return said.get(said.size() - 1);
	}
}
