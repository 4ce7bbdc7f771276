/*
 * Robolectric tests of the reader's note and mark lists and of speaking the notes on the current
 * sentence. Rows are inserted straight into table_notes at UTF-8 byte offsets. Before that, the
 * book is put on the shelf, which supplies the book id those rows need. The book text, opening and
 * dialog helpers come from ReaderSelectionTest. The list test reaches the notes or marks page
 * through the menu, then edits, copies, jumps to and deletes entries and checks table_notes and
 * the clipboard after each step.
 */
package com.elvator.book;

import static com.elvator.Gestures.doubleTap;
import static com.elvator.Gestures.pick;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.swipe;
import static com.elvator.book.ReaderSelectionTest.refused;
import static com.elvator.book.ReaderSelectionTest.answer;
import static com.elvator.book.ReaderSelectionTest.key;
import static com.elvator.book.ReaderSelectionTest.list;
import static com.elvator.book.ReaderSelectionTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderNotesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Passed to ReaderSelectionTest.open; close tears down every controller in it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void close() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	/** A note (content) or a mark (null) on the given characters of the book, as table_notes holds it. */
	private void note(int bookid, String text, String line, String at, String content) throws Exception {
		ContentValues v = new ContentValues();
		v.put("bookid", bookid);
		// notePos is the byte offset of the first `at` at or after the first `line`, so "第5句",
		// "在这" marks the 在这 that follows 第5句; lenInByte is 6 for those two three-byte characters.
		v.put("notePos", text.substring(0, text.indexOf(at, text.indexOf(line))).getBytes("UTF-8").length);
		v.put("lenInByte", at.getBytes("UTF-8").length);
		v.put("content", content);
		BookshelfDbHelper.getSharedDatabase(app).insert("table_notes", null, v);
	}

	/** The book written and put on the shelf (as the reader does on opening it); its id. */
	private int shelve(String text) throws Exception {
		File file = new File(app.getExternalFilesDir(null), "山居笔记.txt");
		java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
		// Shelving the file yields the bookid that the table_notes rows must carry.
		return BookInSelf.checkBookInSelf(app, file.getPath()).getBookid();
	}

	/** The reading menu's page for notes or marks, behind the free-edition check. */
	private ChapterListDialog noteList(View page, int row, boolean isNote, int refusals) throws Exception {
		swipe(page, 500, 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		// Row 6 leads to notes after 1 refusal, row 7 to marks after 2, as the tests pass them.
		pick(list(menu), row);
		refused(refusals);
		MenuHandler handler = (MenuHandler) page(menu);
		// The list is shown directly with the menu's own book and reader, skipping the guarded
		// row's check.
		handler.menu.showNoteList((ChapterListDialog) menu, handler.menu.getBookInSelf(), handler.pageReader, isNote, null);
		return (ChapterListDialog) menu;
	}

	private List<String> stored() {
		// Ordering by notePos lists entries in book order, with a mark's null content as null.
		Cursor c = BookshelfDbHelper.getSharedDatabase(app).rawQuery("select content from table_notes order by notePos", null);
		List<String> notes = new ArrayList<>();
		while (c.moveToNext()) notes.add(c.getString(0));
		c.close();
		return notes;
	}

	@Test
	public void notesAndMarksAreSearchedJumpedToViewedEditedCopiedAndDeleted() throws Exception {
		String text = ReaderSelectionTest.text();
		int bookid = shelve(text);
		note(bookid, text, "第5句", "在这", "好句");
		note(bookid, text, "第8句", "句话", null);
		note(bookid, text, "第40句", "第40句话", "远山");
		BookContentRead reader = ReaderSelectionTest.open(opened, text);
		View page = BookContentRead.getPageView();

		ChapterListDialog dialog = noteList(page, 6, true, 1);
		assertTrue(spoken().contains("笔记列表界面"));
		// With isNote true only the two notes are listed, each as its content then its marked
		// text, after the search row.
		assertEquals("[搜索笔记, 好句,在这, 远山,第40句话]", rows(list(dialog)).toString());
		pick(list(dialog), 0);
		// Searching 远 keeps only the note whose content contains it.
		answer("远");
		assertTrue(spoken().contains("搜索成功！"));
		assertEquals("[搜索笔记, 远山,第40句话]", rows(list(dialog)).toString());
		pick(list(dialog), 1);
		// Picking an entry replaces the list with that entry's actions in this order, so later
		// picks count on these indexes.
		assertEquals("[跳转, 查看笔记, 查看原文, 编辑, 复制, 追加复制, 删除]", rows(list(dialog)).toString());
		pick(list(dialog), 1);
		// 查看笔记 starts an activity carrying the note's content, and 查看原文 one carrying the marked
		// text.
		assertEquals("远山", shadowOf(reader).getNextStartedActivity().getStringExtra("ContentDetail"));
		pick(list(dialog), 2);
		assertEquals("第40句话", shadowOf(reader).getNextStartedActivity().getStringExtra("ContentDetail"));
		pick(list(dialog), 3);
		answer("远山如黛");
		assertTrue(spoken().contains("编辑成功"));
		// The edit replaces only this note's content; the mark on 第8句 stays as null between the
		// other two.
		assertEquals("[好句, null, 远山如黛]", stored().toString());
		assertEquals("[搜索笔记, 远山如黛,第40句话]", rows(list(dialog)).toString());
		pick(list(dialog), 1);
		// After reopening the entry, index 4 is 复制, which puts the content on the clipboard.
		pick(list(dialog), 4);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("远山如黛", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		pick(list(dialog), 1);
		// Index 0 is 跳转; the loop below waits with no time limit for the dialogs to close.
		pick(list(dialog), 0);
		while (ShadowDialog.getLatestDialog().isShowing()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(!dialog.isShowing());
		Cursor c = BookshelfDbHelper.getSharedDatabase(app).rawQuery("select currentpagenumber from table_books where _id=?", new String[] {String.valueOf(bookid)});
		c.moveToFirst();
		// The note on 第40句 lies on page 3, and the jump stores that as the book's current page.
		assertEquals(3, c.getInt(0));
		c.close();

		dialog = noteList(page, 7, false, 2);
		// The marks page lists the single mark by its marked text only.
		assertEquals("[搜索标记, 句话]", rows(list(dialog)).toString());
		pick(list(dialog), 1);
		assertEquals("[跳转, 删除]", rows(list(dialog)).toString());
		pick(list(dialog), 1);
		// The delete action asks for confirmation, which answer(null) gives.
		answer(null);
		assertTrue(spoken().contains("删除成功"));
		assertEquals("[好句, 远山如黛]", stored().toString());
	}

	@Test
	public void theNotesOnTheCurrentSentenceAreSaid() throws Exception {
		String text = ReaderSelectionTest.text();
		int bookid = shelve(text);
		// Sentence 0 gets two notes, sentence 1 only a mark, and sentence 2 one note.
		note(bookid, text, "第0句", "第0句", "好句");
		note(bookid, text, "第0句", "在这里", "远山");
		note(bookid, text, "第1句", "句话", null);
		note(bookid, text, "第2句", "句话", "近水");
		BookContentRead reader = ReaderSelectionTest.open(opened, text);
		View page = BookContentRead.getPageView();
		// the down key moves to the next sentence; a double tap, or the centre key twice, says its notes
		key(reader, KeyEvent.KEYCODE_DPAD_DOWN, 1);
		doubleTap(page);
		// Several notes are numbered and joined as 笔记n:content。 in notePos order.
		assertTrue(spoken().contains("笔记1:好句。笔记2:远山。"));
		key(reader, KeyEvent.KEYCODE_DPAD_DOWN, 1);
		key(reader, KeyEvent.KEYCODE_DPAD_CENTER, 2);
		// Sentence 1 carries only a mark, which does not count as a note.
		assertTrue(spoken().contains("当前句没有笔记"));
		key(reader, KeyEvent.KEYCODE_DPAD_DOWN, 1);
		doubleTap(page);
		// A single note is spoken as its bare content, with no number.
		assertEquals("近水", spoken().get(spoken().size() - 1));
	}
}
