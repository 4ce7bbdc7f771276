/*
 * Robolectric tests that write a 60-line UTF-8 book, open it in the reader from a host activity
 * and jump within it. One test jumps by page number, using a digit key and the input dialog. The
 * other jumps by percentage, feeding a value straight to the menu's input handler. Each test
 * checks what is spoken, the first line of the page drawn after the jump, and the progress row
 * kept in table_books. The helpers poll, because speaking and drawing finish on background work
 * after the key or input returns.
 */
package com.elvator.book;

import static com.elvator.Gestures.drawn;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.started;
import static com.elvator.Gestures.swipe;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.common.TouchFormActivity;
import com.elvator.support.app.InputDialog;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderJumpTest {
	/**
	 * Set by open and torn down by close, so each test calls open before anything else.
	 */
	private ActivityController<BookContentRead> controller;
	private BookContentRead reader;
	private File file;

	@After
	public void close() {
		// The activity goes through pause, stop and destroy before the shared database is closed,
		// and the next test opens it again.
		controller.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	// 60 lines, 17 a page: 4 pages
	private void open() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) text.append("山居笔记第").append(i).append("行有雨有花\n");
		// The path is passed to openBook and is also the key that saved uses to find the book's
		// row.
		file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "山居笔记.txt");
		Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
		Activity host = Robolectric.setupActivity(TouchFormActivity.class);
		BookContentRead.openBook(host, file.getPath());
		controller = started(host);
		// totalPages is static and stays -1 until pagination is done; the wait after this line
		// polls it with no time limit.
		reader = controller.get();
		while (BookContentRead.totalPages == -1) Thread.sleep(10);
	}

	// What the reader says last, once its background work has said it
	private String said(String expected) throws InterruptedException {
		// Gives up after 200 tries of 10 ms, about 2 s, and still returns the last phrase, so a
		// timeout shows as a failed assertEquals rather than an exception.
		for (int i = 0; i < 200 && !expected.equals(last()); i++) Thread.sleep(10);
		return last();
	}

	private String last() {
		List<String> said = spoken();
		// Throws IndexOutOfBoundsException if nothing has been spoken yet.
		return said.get(said.size() - 1);
	}

	// The page drawn last, once one with this footer is drawn
	private List<String> page(String footer) throws InterruptedException {
		List<String> texts = new ArrayList<>();
		// Each try idles the main looper so posted drawing runs, then collects what drawn returns,
		// until the last text equals the footer or 200 tries have passed.
		for (int i = 0; i < 200 && (texts.isEmpty() || !footer.equals(texts.get(texts.size() - 1))); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			texts.addAll(drawn(reader.frontCanvas));
		}
		// Walks back from the footer to just after the previous text shaped like 第 n 页, so index 0
		// is the first line of the last page drawn.
		int from = texts.size() - 1;
		while (from > 0 && !texts.get(from - 1).matches("第 \\d+ 页.*")) from--;
		return texts.subList(from, texts.size());
	}

	private int[] saved() {
		try (Cursor c = BookshelfDbHelper.getSharedDatabase(reader).rawQuery(
				"select readprocess,currentpagenumber from table_books where bookpath=?", new String[] {file.getPath()})) {
			// Assumes the book already has a row; column 0 is the byte offset (readprocess) and
			// column 1 the page number.
			c.moveToFirst();
			return new int[] {c.getInt(0), c.getInt(1)};
		}
	}

	private void enter(String value) {
		// The latest dialog must be the InputDialog opened by the key; any other dialog gives a
		// ClassCastException.
		InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
		input.setInput(value);
		// Releasing the centre key is what submits the typed value here.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
	}

	@Test
	public void numberKeyJumpsToAPage() throws Exception {
		open();
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
		// Pressing 3 only opens the prompt, which names the current page and the total of 4; the
		// page itself comes from enter.
		assertEquals("请输入跳转到的页数。当前1页，共4页", last());
		enter("3");
		assertEquals("跳转完成,点击屏幕继续阅读", said("跳转完成,点击屏幕继续阅读"));
		assertEquals("山居笔记第34行有雨有花", page("第 3 页, 共 4 页 ").get(0));
		assertEquals(3, saved()[1]);

		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
		enter("9");
		String end = "书籍只有4页,已跳转到最后一页,点击屏幕继续阅读";
		assertEquals(end, said(end));
		assertEquals("山居笔记第51行有雨有花", page("第 4 页, 共 4 页 ").get(0));
		assertEquals(4, saved()[1]);
	}

	// The 位置跳转 row of the reading menu is behind the free-edition check: the test begins
	// behind it, with the percentage entered there
	@Test
	public void menuJumpsToAPercentage() throws Exception {
		open();
		swipe(BookContentRead.getPageView(), 500, 0);
		ChapterListDialog menu = (ChapterListDialog) ShadowDialog.getLatestDialog();
		// The menu dialog's currentPage field holds the MenuHandler that the percentage handler
		// works with.
		MenuHandler items = ReflectionHelpers.getField(menu, "currentPage");
		drawn(reader.frontCanvas);
		new SetPercentInputHandler(items, menu).onInput("50");
		// half of the file's 1970 bytes is inside line 30, on page 2 (lines 17 to 33)
		assertEquals("山居笔记第17行有雨有花", page("第 2 页, 共 4 页 ").get(0));
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertEquals(text.substring(0, text.indexOf("山居笔记第17行")).getBytes("UTF-8").length, saved()[0]);
		assertEquals(2, saved()[1]);
	}
}
