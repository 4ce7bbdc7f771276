package com.elvator.book;

import static com.elvator.Gestures.doubleTap;
import static com.elvator.Gestures.longPress;
import static com.elvator.Gestures.pick;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.started;
import static com.elvator.Gestures.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderSelectionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void close() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	/** 200 lines "第N句话在这里。", more than a page of 17 lines on the 320x470 screen. */
	static String text() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) text.append("第").append(i).append("句话在这里。\n");
		return text.toString();
	}

	/** Writes the book into the app's storage and opens it as the shelf does. */
	static BookContentRead open(List<ActivityController<?>> opened, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "山居笔记.txt");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		Activity host = Robolectric.setupActivity(Activity.class);
		BookContentRead.openBook(host, file.getPath());
		ActivityController<BookContentRead> reader = started(host);
		opened.add(reader);
		return reader.get();
	}

	static void key(Activity activity, int code, int times) {
		for (int i = 0; i < times; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	/** The free-edition check has answered menu items so many times: the "buy the full version" message. */
	static void refused(int times) {
		List<String> spoken = spoken();
		assertEquals(spoken.toString(), times, spoken.stream().filter(s -> s.startsWith("该功能公益版用户暂不支持")).count());
	}

	static ListView list(Dialog dialog) {
		return dialog.findViewById(R.id.list);
	}

	/** Types text into the open input dialog and swipes right to confirm. */
	static void answer(String text) {
		Dialog input = ShadowDialog.getLatestDialog();
		ViewGroup layout = (ViewGroup) ((ViewGroup) input.findViewById(android.R.id.content)).getChildAt(0);
		if (text != null) ((EditText) layout.getChildAt(1)).setText(text);
		swipe(layout, 500, 0);
	}

	/** The page a chapter-list dialog shows. */
	static Object page(Dialog dialog) throws Exception {
		java.lang.reflect.Field f = ChapterListDialog.class.getDeclaredField("currentPage");
		f.setAccessible(true);
		return f.get(dialog);
	}

	/** Long press on a selection: the shortcut menu; the action runs as it does behind the free-edition check. */
	private void act(View page, TextSelection.ShortcutAction action) throws Exception {
		longPress(page);
		Dialog menu = ShadowDialog.getLatestDialog();
		((ShortcutMenu) page(menu)).perform((ChapterListDialog) menu, action);
	}

	private static int offset(String text, int chars) throws Exception {
		return text.substring(0, chars).getBytes("UTF-8").length;
	}

	@Test
	public void selectionAcrossPagesIsCopiedAppendedAndNotedAndMarked() throws Exception {
		String text = text();
		BookContentRead reader = open(opened, text);
		View page = BookContentRead.getPageView();
		longPress(page);
		assertTrue(spoken().contains("设为起始点"));
		// the down key moves the selection's end a line; past the page's last line the page turns
		key(reader, KeyEvent.KEYCODE_DPAD_DOWN, 20);
		String selected = text.substring(0, text.indexOf("第20句") + 1);
		doubleTap(page);
		assertTrue(spoken().contains("您已选中:" + selected));

		longPress(page);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("[重复朗读, 复制, 追加复制, 添加笔记, 添加标记, 取消选择]", rows(list(menu)).toString());
		pick(list(menu), 1);
		refused(1);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertFalse(clipboard.hasPrimaryClip());

		((ShortcutMenu) page(menu)).perform((ChapterListDialog) menu, TextSelection.ShortcutAction.Copy);
		assertEquals(selected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(spoken().contains("已复制"));
		assertFalse(menu.isShowing());

		// back on the first page, the cursor where that page's selection ended: the end of its last line,
		// so two characters on run into the next page
		longPress(page);
		key(reader, KeyEvent.KEYCODE_DPAD_RIGHT, 2);
		act(page, TextSelection.ShortcutAction.AppendCopy);
		assertEquals(selected + "第1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(spoken().contains("已追加复制"));

		longPress(page);
		key(reader, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		act(page, TextSelection.ShortcutAction.AddNote);
		assertTrue(spoken().contains("请输入笔记"));
		answer("好句");
		// the note on "第" at the next page's top, and the reader back at the first page's end: two
		// characters on, a mark on the "1" of "第17句"
		key(reader, KeyEvent.KEYCODE_DPAD_RIGHT, 2);
		longPress(page);
		act(page, TextSelection.ShortcutAction.AddSign);
		assertEquals(2, java.util.Collections.frequency(spoken(), "添加成功"));

		int line17 = text.indexOf("第17句");
		Cursor c = BookshelfDbHelper.getSharedDatabase(app).rawQuery("select notePos,lenInByte,content from table_notes order by notePos", null);
		List<String> notes = new ArrayList<>();
		while (c.moveToNext()) notes.add(c.getInt(0) + "," + c.getInt(1) + "," + c.getString(2));
		c.close();
		assertEquals("[" + offset(text, line17) + ",3,好句, " + offset(text, line17 + 1) + ",1,null]", notes.toString());
	}
}
