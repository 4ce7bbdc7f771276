/*
 * Robolectric tests of the reader's menu on generated books. They search for a keyword, list the
 * hits and jump to one. Chapters are detected, stored in table_chapters and listed again without a
 * new detection; detection is retried after the store was capped with max_page_count; and a
 * bookmark is added. Each test opens a book, waits for pagination, then opens the menu with a
 * swipe and drives its MenuHandler directly where a row sits behind the free-edition check. settle
 * waits out background dialogs between steps.
 */
package com.elvator.book;

import static com.elvator.Gestures.drawn;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.started;
import static com.elvator.Gestures.swipe;
import static com.elvator.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elvator.common.TouchFormActivity;
import com.elvator.support.app.AsyncTaskDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {
	/**
	 * Reassigned each time open runs, so close destroys only the activity opened last.
	 */
	private ActivityController<BookContentRead> controller;
	private BookContentRead reader;
	private File file;
	/**
	 * The exact book contents; offset and the expected search hits are computed from it.
	 */
	private String text;

	@After
	public void close() {
		controller.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	// Three chapters of a title and 20 lines (17 lines a page): chapters begin on lines 0, 21, 42;
	// "雨夜" once on line 6 and thrice on line 48
	private static final String[] CHAPTERS = {"第一章 山居", "第二章 水边", "第三章 花开"};

	private void open(boolean chapters) throws Exception {
		StringBuilder book = new StringBuilder();
		for (int c = 0; c < 3; c++) {
			if (chapters) book.append(CHAPTERS[c]).append("\n");
			// Body lines are numbered c × 20 + i from 0 to 59; without titles the book is those 60
			// lines, with titles 63 lines, and both fill 4 pages of 17.
			for (int i = 0; i < 20; i++) book.append("水边有花").append(c * 20 + i == 5 ? "雨夜" : c * 20 + i == 45 ? "雨夜听雨夜雨夜" : "").append("第").append(c * 20 + i).append("行\n");
		}
		// The two variants get different file names, so they are different books with different
		// paths.
		open(chapters ? "山居笔记.txt" : "水边随笔.txt", book.toString());
	}

	private void open(String name, String book) throws Exception {
		text = book;
		file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		Activity host = Robolectric.setupActivity(TouchFormActivity.class);
		BookContentRead.openBook(host, file.getPath());
		controller = started(host);
		// Waits with no time limit for the static totalPages to leave -1.
		reader = controller.get();
		while (BookContentRead.totalPages == -1) Thread.sleep(10);
	}

	// The reading menu, opened with the gesture; its rows' handler
	private MenuHandler menu() {
		swipe(BookContentRead.getPageView(), 500, 0);
		// Reads the handler reflectively from the dialog's currentPage field.
		return ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "currentPage");
	}

	// Waits for the reader's background work (its progress dialog) to end
	private void settle() throws InterruptedException {
		// Polls up to 300 times at 10 ms while the latest dialog is a showing AsyncTaskDialog,
		// idling the main looper so the task's results get posted.
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() instanceof AsyncTaskDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Then runs 300 ms of main-looper time so that delayed posts, such as speech and drawing,
		// also happen.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
	}

	private String footer() {
		List<String> texts = drawn(reader.frontCanvas);
		return texts.get(texts.size() - 1);
	}

	private int offset(String line) throws Exception {
		// UTF-8 byte offset of the first occurrence, the unit in which the reader stores
		// positions.
		return text.substring(0, text.indexOf(line)).getBytes("UTF-8").length;
	}

	// The list of the menu dialog shown last
	private ListView list() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The loop has no lower bound: if no ChapterListDialog was shown, the index drops to -1
		// and get throws.
		for (int i = shown.size() - 1; ; i--) if (shown.get(i) instanceof ChapterListDialog) return shown.get(i).findViewById(R.id.list);
	}

	// 搜索关键字 is behind the free-edition check: the test begins with the keyword entered there
	@Test
	public void searchListsTheHitsAndJumpsToOne() throws Exception {
		open(true);
		new SearchInputHandler(menu()).onInput("雨夜");
		settle();
		assertTrue(spoken().contains("搜索结果界面"));
		// each hit with the 50 characters from it
		List<String> hits = new ArrayList<>();
		for (int i = text.indexOf("雨夜"); i >= 0; i = text.indexOf("雨夜", i + 1)) hits.add(text.substring(i, i + 50));
		assertEquals(4, hits.size());
		assertEquals(hits, rows(list()));
		drawn(reader.frontCanvas);
		swipe(list(), 0, 300);
		swipe(list(), 0, 300);
		tap(list());
		settle();
		assertEquals("第 3 页, 共 4 页 ", footer());

		// 雪 does not occur in the book, so the empty-result message is spoken.
		new SearchInputHandler(menu()).onInput("雪");
		settle();
		assertTrue(spoken().contains("没有搜索到关键字"));
	}

	// 章节 is behind the free-edition check: the test begins with what that row runs, the saved
	// chapters or else their detection
	private void chapters(MenuHandler menu) {
		ChapterListDialog dialog = (ChapterListDialog) ShadowDialog.getLatestDialog();
		BookInSelf book = ReflectionHelpers.getField(reader, "book");
		// An empty chapter list starts detection in a progress dialog and passes in the book's own
		// list; a filled one is shown at once with no task.
		if (!book.getBookChapters().isEmpty()) {
			menu.menu.showChapterList(dialog, book);
		} else {
			AsyncTaskDialog.open(reader, null, "智能断章节", new ChapterAutoDetectTask(menu, dialog, book, book.getBookChapters()));
		}
	}

	private List<String> stored() {
		List<String> rows = new ArrayList<>();
		// Titles are trimmed so they compare with the bare titles in CHAPTERS.
		try (Cursor c = BookshelfDbHelper.getSharedDatabase(reader).rawQuery("select chapterPos,chapterTitle from table_chapters", null)) {
			while (c.moveToNext()) rows.add(c.getInt(0) + " " + c.getString(1).trim());
		}
		return rows;
	}

	@Test
	public void chaptersAreDetectedOnceAndJumpedTo() throws Exception {
		open(true);
		chapters(menu());
		settle();
		assertTrue(spoken().contains("章节列表界面"));
		assertEquals(Arrays.asList(CHAPTERS), rows(list()));
		List<String> expected = new ArrayList<>();
		// Each expected row is the byte offset of the title line, for example 0 for the first
		// chapter.
		for (String title : CHAPTERS) expected.add(offset(title) + " " + title);
		assertEquals(expected, stored());
		drawn(reader.frontCanvas);
		for (int i = 0; i < 3; i++) swipe(list(), 0, 300);
		tap(list());
		settle();
		assertEquals("第 3 页, 共 4 页 ", footer());

		// the second time the stored chapters are listed, with no new detection
		chapters(menu());
		assertEquals(Arrays.asList(CHAPTERS), rows(list()));
		assertEquals(expected, stored());

		// The first activity is torn down by hand because open reassigns controller and close ends
		// only the latest one.
		controller.pause().stop().destroy();
		open(false);
		chapters(menu());
		settle();
		// The message prints everything spoken if the phrase is missing.
		assertTrue(spoken().toString(), spoken().contains("该书籍没有区分章节"));
	}

	private static int pragma(String sql) {
		try (Cursor c = BookshelfDbHelper.getSharedDatabase(RuntimeEnvironment.getApplication()).rawQuery("pragma " + sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	// A full store fails the detection; once it has room again (the host's part, on a thread of its
	// own), the next detection stores and lists the chapters
	@Test
	public void chaptersAreStoredOnceAFullStoreHasRoomAgain() throws Exception {
		StringBuilder book = new StringBuilder();
		// 300 chapters of one title line and one body line each, enough rows that the capped store
		// cannot take them.
		for (int c = 1; c <= 300; c++) book.append("第").append(c).append("章 山居\n水边有花\n");
		open("长篇.txt", book.toString());
		// Capping max_page_count at the current page_count means the file cannot grow, so the
		// chapter inserts fail with a full database.
		pragma("max_page_count = " + pragma("page_count"));
		chapters(menu());
		settle();
		java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> pragma("max_page_count = 100000")).get(5, java.util.concurrent.TimeUnit.SECONDS);
		chapters(menu());
		settle();
		assertTrue(spoken().contains("章节列表界面"));
		// Exactly 300 rows means the failed first attempt adds nothing to what the second one
		// stores.
		assertEquals(300, stored().size());
	}

	@Test
	public void bookmarkIsStoredAtThePageOffset() throws Exception {
		open(false);
		// the down key moves a line here; the 18th turns to page 2
		for (int i = 0; i < 18; i++) {
			reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		}
		menu();
		// The first row of the menu is 添加书签, and that is the row the tap below adds.
		assertEquals("添加书签", rows(list()).get(0));
		tap(list());
		assertEquals("添加成功", spoken().get(spoken().size() - 1));
		try (Cursor c = BookshelfDbHelper.getSharedDatabase(reader).rawQuery(
				"select bookname,readprocess,bookmarksdescripsion from table_bookmarks where bookpath=?", new String[] {file.getPath()})) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("水边随笔.txt", c.getString(0));
			assertEquals(offset("水边有花第17行"), c.getInt(1));
			assertTrue(c.getString(2), c.getString(2).startsWith("阅读到2页。水边有花第17行\n水边有花第18行"));
		}
	}
}
