/*
 * Exercises the main menu's local bookmarks: the empty message, the listing, opening one in the
 * reader, deleting one and deleting all, with bookmarks added straight through BookshelfDbHelper.
 */
package com.elvator.book;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalBookmarksTest {
	@Test
	public void opensDeletesAndClearsBookmarks() throws Exception {
		Gestures.installSpeech();
		File book = BookshelfTest.lines(new File(Gestures.storage(), "书库/水边.txt"), "水边有花");
		BookList list = Gestures.launch();
		choose(list.mListView, "本地书签");
		assertTrue(spoken().contains("您没有保留任何本地书签"));
		for (int n : new int[] {20, 150, 250})
			BookshelfDbHelper.addBookmark(RuntimeEnvironment.getApplication(), book.getPath(), book.getName(), "第" + n + "行", BookshelfTest.at("水边有花", n));
		choose(list.mListView, "本地书签");
		// The list runs from the 250th line down to the 20th.
		assertEquals("[水边.txt,第250行, 水边.txt,第150行, 水边.txt,第20行]", rows(list.mListView).toString());
		Gestures.pick(list.mListView, 1);
		assertEquals("[打开书签, 删除, 删除所有书签]", rows(list.mListView).toString());
		choose(list.mListView, "打开书签");
		Gestures.<BookContentRead>started(list);
		assertTrue(spoken().toString(), spoken().stream().anyMatch(t -> t.startsWith("阅读界面，第9页,")));
		assertTrue(BookshelfTest.page(), BookshelfTest.page().contains("第150行，水边有花。"));

		choose(list.mListView, "删除");
		BookshelfTest.confirmed(list);
		assertEquals("[水边.txt,第250行, 水边.txt,第20行]", rows(list.mListView).toString());
		Gestures.pick(list.mListView, 1);
		choose(list.mListView, "删除所有书签");
		BookshelfTest.confirmed(list);
		// After deleting all, the table has no rows and the empty message is spoken a second time.
		assertEquals("[0]", BookshelfTest.query("select count(*) from table_bookmarks").toString());
		assertTrue(spoken().contains("删除成功"));
		choose(list.mListView, "本地书签");
		assertEquals(2, java.util.Collections.frequency(spoken(), "您没有保留任何本地书签"));
	}
}
