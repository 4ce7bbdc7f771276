/*
 * Robolectric tests of cursor movement in the reader. The cursor moves by sentence, paragraph,
 * page and character, with DPAD keys and with drags on the page view. The cursor's text is read
 * back from the last page drawn, where the current unit is drawn in 【】. Switching units goes
 * through the 浏览模式 list of the reading menu, which stores the choice as the traversal_unit
 * preference. One test writes the book in UTF-16 to check turning back a page there.
 */
package com.elvator.book;

import static com.elvator.Gestures.drag;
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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.elvator.common.TouchFormActivity;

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
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderMoveTest {
	/**
	 * Reassigned by open and torn down by close after each test.
	 */
	private ActivityController<BookContentRead> controller;
	private BookContentRead reader;

	@After
	public void close() {
		controller.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	// 40 paragraphs of two sentences, one screen line each: 17 lines a page
	private void open() throws Exception {
		open("UTF-8");
	}

	private void open(String charset) throws Exception {
		StringBuilder text = new StringBuilder();
		// Each paragraph has two sentences, split at ， and 。, on one screen line; 40 lines at 17 a
		// page give 3 pages starting at paragraphs 0, 17 and 34.
		for (int i = 0; i < 40; i++) text.append("第").append(i).append("段山中有雨，水边有花。\n");
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "山居笔记.txt");
		// Java's UTF-16 encoder writes big-endian with a byte order mark, so byte offsets differ
		// from the UTF-8 book with the same text.
		Files.write(file.toPath(), text.toString().getBytes(charset));
		Activity host = Robolectric.setupActivity(TouchFormActivity.class);
		BookContentRead.openBook(host, file.getPath());
		controller = started(host);
		reader = controller.get();
		while (BookContentRead.totalPages == -1) Thread.sleep(10);
		drawn(reader.frontCanvas);
	}

	private void key(int code) {
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Idling after each key press lets work the reader posts, such as redrawing and speaking,
		// run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The texts of the page drawn last: its lines, the cursor's in 【】, and the footer
	private List<String> page() {
		List<String> texts = drawn(reader.frontCanvas);
		int from = texts.size() - 1;
		while (from > 0 && !texts.get(from - 1).matches("第 \\d+ 页.*")) from--;
		return texts.subList(from, texts.size());
	}

	private String cursor() {
		StringBuilder red = new StringBuilder();
		// Drops the first and last character of each bracketed text and joins them, so a unit
		// drawn over several texts reads as one string.
		for (String t : page()) if (t.startsWith("【")) red.append(t, 1, t.length() - 1);
		return red.toString();
	}

	private String said() {
		return spoken().get(spoken().size() - 1);
	}

	// Picks a unit in the reading menu's 浏览模式 list: the test begins behind the free-edition
	// check that guards that row, on the list the row opens
	private void mode(String label) {
		swipe(BookContentRead.getPageView(), 500, 0);
		ChapterListDialog menu = (ChapterListDialog) ShadowDialog.getLatestDialog();
		((BookTraversal) ReflectionHelpers.getField(reader, "pageTurner")).showModeMenu(menu);
		ListView list = menu.findViewById(R.id.list);
		// Swipes one time more than the label's index, for example twice for index 1; if the label
		// is missing, indexOf gives -1 and no swipe is made.
		for (int i = rows(list).indexOf(label); i >= 0; i--) swipe(list, 0, 300);
		tap(list);
	}

	@Test
	public void movesBySentenceParagraphAndPage() throws Exception {
		open();
		View page = BookContentRead.getPageView();
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// The first down selects the first sentence, 第0段山中有雨，, and the second selects the rest of
		// that line.
		assertEquals("水边有花。", cursor());
		// A drag with positive y moves forward like the down key; negative y moves back.
		drag(page, 0, 50);
		assertEquals("第1段山中有雨，", cursor());
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("水边有花。", cursor());

		// the unit switch keys (* #) are behind the free-edition check
		key(KeyEvent.KEYCODE_STAR);
		assertTrue(said().contains("购买正式版"));
		// The refused key leaves the preference unset, so the default -1 comes back.
		assertEquals(-1, BookApplication.getInstance().getInt("traversal_unit", -1));

		mode("段落");
		assertEquals("设置成功", said());
		// Choosing 段落 stores unit 1.
		assertEquals(1, BookApplication.getInstance().getInt("traversal_unit", -1));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("第1段山中有雨，水边有花。", cursor());
		drag(page, 0, -50);
		assertEquals("第0段山中有雨，水边有花。", cursor());

		mode("页码");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// Paging finishes on delayed work, so a second of main-looper time is run before reading
		// the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> shown = page();
		// Page 2 begins at paragraph 17, and the new page number is spoken as 2页.
		assertEquals("第17段山中有雨，水边有花。", shown.get(0));
		assertEquals("第 2 页, 共 3 页 ", shown.get(shown.size() - 1));
		assertEquals("2页", said());
		drag(page, 0, -50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Page 1 holds 17 lines, so index 17 is its footer; turning back on the first page stays
		// there and says so.
		assertEquals("第 1 页, 共 3 页 ", page().get(17));
		assertEquals("已是第一页了", said());
	}

	@Test
	public void pagesBackInAUtf16Book() throws Exception {
		open("UTF-16");
		mode("页码");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Two page moves from page 1 reach page 3, which begins at paragraph 34.
		assertEquals("第34段山中有雨，水边有花。", page().get(0));
		drag(BookContentRead.getPageView(), 0, -50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> shown = page();
		// Turning back from the last page has to land exactly on page 2's first paragraph, even
		// though the UTF-16 byte positions include the byte order mark.
		assertEquals("第17段山中有雨，水边有花。", shown.get(0));
		assertEquals("第 2 页, 共 3 页 ", shown.get(shown.size() - 1));
	}

	@Test
	public void stepsThroughCharacters() throws Exception {
		open();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Right steps one character, and that character is both highlighted and spoken.
		assertEquals("第", cursor());
		assertEquals("第", said());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// A drag with positive x steps forward like the right key, from 0 to 段.
		drag(BookContentRead.getPageView(), 50, 0);
		assertEquals("段", cursor());
		assertEquals("段", said());
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		// Left steps back one character, from 段 to 0.
		assertEquals("0", cursor());
		assertEquals("0", said());

		// back from a line's second sentence to the next line's first, then a character on from there
		for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("水边有花。", cursor());
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("第1段山中有雨，", cursor());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// From the start of 第1段山中有雨，, two rights reach its second character.
		assertEquals("1", cursor());
	}
}
