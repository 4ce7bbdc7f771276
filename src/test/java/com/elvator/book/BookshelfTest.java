/*
 * Tests the local bookshelf from the user's side: importing books through the file explorer in
 * four ways, listing and searching sets, opening a book at its stored place, choosing an encoding,
 * reordering books and deleting them. Helpers seed the shared SQLite database directly with sets,
 * books and 300-line text files before the app is launched, so the shelf page shows exactly that
 * data. query flattens any result into "a|b" strings, so tests can compare whole tables as text.
 * Each test first runs installSpeech, directly or through shelf, and only then launches the app.
 */
package com.elvator.book;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elvator.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
	/**
	 * Joins each row's columns with '|'. A NULL column comes back from getString as null and is
	 * appended as "null", which marks relies on.
	 */
	static List<String> query(String sql) {
		List<String> out = new ArrayList<>();
		Cursor c = BookshelfDbHelper.getSharedDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
			out.add(s.toString());
		}
		c.close();
		return out;
	}

	/** From the shelf page: 添加图书到书架 opens the file explorer in its import mode, in the folder 书库. */
	static FileExplorer importer(BookList list) throws Exception {
		choose(list.mListView, "添加图书到书架");
		FileExplorer fe = Gestures.<FileExplorer>started(list).get();
		choose(fe.mListView, "存储卡1");
		choose(fe.mListView, "书库");
		return fe;
	}

	static void done(BookList list, FileExplorer fe) throws Exception {
		// The import runs while the explorer is still open, so this waits until it finishes and
		// then hands its result to the list, which refreshes.
		Gestures.waitFor(fe::isFinishing);
		Gestures.returned(list, fe);
	}

	@Test
	public void importsBooksEachOfTheFourWays() throws Exception {
		Gestures.installSpeech();
		File dir = new File(Gestures.storage(), "书库");
		for (String n : new String[] {"甲.txt", "乙.txt", "丙.txt", "丁.txt", "戊.pdf", "己.txt"}) FileExplorerTest.write(new File(dir, n), "山");
		BookList list = Gestures.launch();
		choose(list.mListView, "本地书架");
		FileExplorer fe = importer(list);
		choose(fe.mListView, "甲.txt");
		// The first way imports one file as a new set named after the file without its extension.
		choose(fe.mListView, "导入为新书集");
		done(list, fe);
		assertEquals("[搜索, 添加图书到书架, 甲]", rows(list.mListView).toString());

		fe = importer(list);
		// 甲.txt is no longer offered because it is already on the shelf.
		assertEquals("[丙.txt,书目文件, 丁.txt,书目文件, 己.txt,书目文件, 戊.pdf,书目文件, 乙.txt,书目文件]", rows(fe.mListView).toString());
		// A long press starts multiple selection; each choose then toggles a file, and a swipe
		// right opens the import choices.
		Gestures.longPress(fe.mListView);
		choose(fe.mListView, "乙.txt");
		choose(fe.mListView, "丙.txt");
		Gestures.swipe(fe.mListView, 500, 0);
		// The second way gives each selected file (乙, 丙) its own set.
		choose(fe.mListView, "分别导入到不同书集");
		done(list, fe);

		fe = importer(list);
		Gestures.longPress(fe.mListView);
		choose(fe.mListView, "全选");
		// Select all, then unselect 己, leaves 丁 and 戊; hence the spoken "取消选中己.txt,共2项已选中".
		choose(fe.mListView, "己.txt");
		Gestures.swipe(fe.mListView, 500, 0);
		choose(fe.mListView, "导入到同一个新书集");
		Gestures.input("合集");
		done(list, fe);

		fe = importer(list);
		choose(fe.mListView, "己.txt");
		choose(fe.mListView, "导入到已有书集");
		// The fourth way adds 己.txt to the existing set 甲.
		choose(fe.mListView, "甲");
		done(list, fe);
		List<String> said = spoken();
		assertTrue(said.toString(), said.containsAll(java.util.Arrays.asList("正在导入", "导入成功", "取消选中己.txt,共2项已选中")));
		// Six rows: the two fixed rows plus the sets 甲, 丙, 乙 and 合集.
		assertEquals(6, rows(list.mListView).size());
		// Books with _id equal to rowid are joined to their sets, ordered by book id, then
		// concatenated per set in set-id order.
		assertEquals("[甲|甲.txt,己.txt, 丙|丙.txt, 乙|乙.txt, 合集|丁.txt,戊.pdf]", query("select setname, group_concat(bookname) from "
				+ "(select s._id, setname, bookname from table_bookset s join table_books b on b.setid = s._id where b._id = b.rowid order by b._id) group by _id order by _id").toString());
		// every book of the folder is on the shelf now: none is offered again
		choose(list.mListView, "添加图书到书架");
		fe = Gestures.<FileExplorer>started(list).get();
		choose(fe.mListView, "存储卡1");
		choose(fe.mListView, "书库");
		assertTrue(spoken().contains("此目录下没有文件"));
	}

	static android.database.sqlite.SQLiteDatabase db() {
		return BookshelfDbHelper.getSharedDatabase(RuntimeEnvironment.getApplication());
	}

	/** A set on the shelf, as an import leaves it; last is its last_readed. */
	static long set(String name, long last) {
		db().execSQL("insert into table_bookset(setname, last_readed) values(?, ?)", new Object[] {name, last});
		// Takes the new id as the largest _id, which holds only while nothing else inserts between
		// the two statements.
		return Long.parseLong(query("select max(_id) from table_bookset").get(0));
	}

	static void book(long set, File f, int readprocess) {
		db().execSQL("insert into table_books(setid, bookname, bookpath, readprocess) values(?, ?, ?, ?)", new Object[] {set, f.getName(), f.getAbsolutePath(), readprocess});
		// Copies rowid into _id for the new row, as an import leaves it; the set query in
		// importsBooksEachOfTheFourWays filters on that equality.
		db().execSQL("update table_books set _id = rowid where _id is null");
	}

	static File lines(File f, String word) throws Exception {
		return lines(f, word, "UTF-8");
	}

	static File lines(File f, String word, String charset) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each line reads "第i行，word。\n" for i from 0 to 299.
		for (int i = 0; i < 300; i++) sb.append("第").append(i).append("行，").append(word).append("。\n");
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), sb.toString().getBytes(charset));
		return f;
	}

	/** The byte offset of line n in a UTF-8 file that lines() wrote. */
	static int at(String word, int n) throws Exception {
		int bytes = 0;
		for (int i = 0; i < n; i++) bytes += ("第" + i + "行，" + word + "。\n").getBytes("UTF-8").length;
		return bytes;
	}

	static String page() {
		// The reader exposes the text on screen as the page view's content description.
		return String.valueOf(BookContentRead.getPageView().getContentDescription());
	}

	/** Shelf: 山水 (three books, read last), 水边 (one book), 空集 (no book, read first). */
	static BookList shelf() throws Exception {
		Gestures.installSpeech();
		File dir = new File(Gestures.storage(), "书库");
		// last_readed values of 3000, 2000 and 1000 give the newest-first order 山水, 水边, 空集.
		long a = set("山水", 3000), b = set("水边", 2000);
		set("空集", 1000);
		book(a, lines(new File(dir, "山居.txt"), "山中有雨"), 0);
		book(a, lines(new File(dir, "水边.txt"), "水边有花"), at("水边有花", 150));
		book(a, lines(new File(dir, "松下.txt"), "松下问童子"), 0);
		// Written in Big5, so it reads correctly only after BIG5 is chosen as its encoding.
		book(b, lines(new File(dir, "繁体.txt"), "山中有雨", "Big5"), 0);
		BookList list = Gestures.launch();
		choose(list.mListView, "本地书架");
		return list;
	}

	@Test
	public void listsTheSetsNewestFirstSearchesThemAndTellsAnEmptySet() throws Exception {
		BookList list = shelf();
		assertEquals("[搜索, 添加图书到书架, 山水, 水边, 空集]", rows(list.mListView).toString());
		choose(list.mListView, "空集");
		assertTrue(spoken().contains("书集中没有图书"));
		choose(list.mListView, "搜索");
		Gestures.input("水");
		// Both set names contain 水, so both are found.
		assertEquals("[山水, 水边]", rows(list.mListView).toString());
		assertTrue(spoken().contains("搜索结果界面"));
		// A swipe left leaves the search results for the full list.
		Gestures.swipe(list.mListView, -500, 0);
		choose(list.mListView, "搜索");
		Gestures.input("海");
		assertTrue(spoken().contains("没有找到相关图书"));
		assertEquals(5, rows(list.mListView).size());
	}

	@Test
	public void opensASetAndReadsABookAtItsPlace() throws Exception {
		BookList list = shelf();
		choose(list.mListView, "山水");
		assertEquals("[打开书集, 删除, 删除（包括原文件）]", rows(list.mListView).toString());
		choose(list.mListView, "打开书集");
		assertEquals("[山居.txt, 水边.txt, 松下.txt]", rows(list.mListView).toString());
		choose(list.mListView, "水边.txt");
		// Inserted before reading so the reader loads exactly one chapter for this book.
		db().execSQL("insert into table_chapters(bookid, chapterPos, chapterTitle) select _id, 0, '第一章' from table_books where bookname = '水边.txt'");
		choose(list.mListView, "阅读");
		BookContentRead reader = Gestures.<BookContentRead>started(list).get();
		assertTrue(spoken().toString(), spoken().stream().anyMatch(t -> t.startsWith("阅读界面，第9页,")));
		assertTrue(page(), page().contains("第150行，水边有花。"));
		// Reads the reader's private field book by reflection.
		assertEquals(1, ((BookInSelf) ReflectionHelpers.getField(reader, "book")).getBookChapters().size());
	}

	@Test
	public void storesTheChosenEncodingAndReopensTheBookWithIt() throws Exception {
		BookList list = shelf();
		choose(list.mListView, "水边");
		// The set 水边 holds one book, so choosing it shows a book's menu rather than a set's.
		assertEquals("[阅读, 编码选择, 删除, 删除（包括原文件）]", rows(list.mListView).toString());
		choose(list.mListView, "编码选择");
		choose(list.mListView, "BIG5");
		// The choice is stored in lower case.
		assertEquals("[big5]", query("select encode from table_books where bookname = '繁体.txt'").toString());
		Gestures.<BookContentRead>started(list);
		assertTrue(page(), page().startsWith("第0行，山中有雨。\n第1行，山中有雨。"));
	}

	@Test
	public void movesABookUpAndDownInItsSet() throws Exception {
		BookList list = shelf();
		choose(list.mListView, "山水");
		choose(list.mListView, "打开书集");
		choose(list.mListView, "山居.txt");
		// The first book offers only 下移, and the last (594) only 上移.
		assertEquals("[阅读, 编码选择, 删除, 删除（包括原文件）, 下移]", rows(list.mListView).toString());
		Gestures.swipe(list.mListView, -500, 0);
		choose(list.mListView, "松下.txt");
		assertEquals("[阅读, 编码选择, 删除, 删除（包括原文件）, 上移]", rows(list.mListView).toString());
		Gestures.swipe(list.mListView, -500, 0);
		// The note goes to 水边.txt and the chapter to 山居.txt, so the final query can tell whether
		// they follow their books.
		db().execSQL("insert into table_notes(bookid, notePos, lenInByte, content) select _id, 1, 2, '注' from table_books where bookname = '水边.txt'");
		db().execSQL("insert into table_chapters(bookid, chapterPos, chapterTitle) select _id, 0, '第一章' from table_books where bookname = '山居.txt'");
		choose(list.mListView, "水边.txt");
		choose(list.mListView, "上移");
		assertEquals("[水边.txt, 山居.txt, 松下.txt]", rows(list.mListView).toString());
		choose(list.mListView, "山居.txt");
		choose(list.mListView, "下移");
		assertEquals("[水边.txt, 松下.txt, 山居.txt]", rows(list.mListView).toString());
		// Set 1 is 山水, the first set inserted; a move shows up in the _id order.
		assertEquals("[水边.txt, 松下.txt, 山居.txt]", query("select bookname from table_books where setid = 1 order by _id").toString());
		assertTrue(spoken().containsAll(java.util.Arrays.asList("上移成功", "下移成功")));
		// the note and the chapter stay with their books
		assertEquals("[水边.txt/山居.txt]", query("select (select bookname from table_books b join table_notes n on n.bookid = b._id)"
				+ " || '/' || (select bookname from table_books b join table_chapters c on c.bookid = b._id)").toString());
	}

	/** Answers the confirmation screen that list opened with a swipe right; the list gets the answer. */
	static void confirmed(BookList list) throws Exception {
		com.elvator.common.DialogActivity d = Gestures.<com.elvator.common.DialogActivity>started(list).get();
		Gestures.swipe(d.findViewById(com.elvator.common.CommonIds.linearlayout), 500, 0);
		Gestures.returned(list, d);
	}

	/**
	 * Gives the bookmark count, followed directly by the note book ids, "/" and the chapter book
	 * ids. group_concat over no rows yields NULL, which query prints as "null", as in
	 * "0null/null".
	 */
	static String marks() {
		return query("select count(*) from table_bookmarks").get(0) + query("select group_concat(bookid) from table_notes").get(0)
				+ "/" + query("select group_concat(bookid) from table_chapters").get(0);
	}

	@Test
	public void deletesSetsAndBooksWithTheirMarksAndWithOrWithoutTheirFiles() throws Exception {
		BookList list = shelf();
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "书库");
		// Gives each book one bookmark (by path), one note and one chapter (by id).
		for (String[] b : query("select _id, bookpath from table_books").stream().map(r -> r.split("\\|")).toArray(String[][]::new)) {
			db().execSQL("insert into table_bookmarks(bookname, bookpath, readprocess) values('x', ?, 5)", new Object[] {b[1]});
			db().execSQL("insert into table_notes(bookid, notePos, lenInByte, content) values(?, 1, 2, '注')", new Object[] {b[0]});
			db().execSQL("insert into table_chapters(bookid, chapterPos, chapterTitle) values(?, 0, '第一章')", new Object[] {b[0]});
		}
		choose(list.mListView, "水边");
		choose(list.mListView, "删除（包括原文件）");
		confirmed(list);
		assertEquals("[搜索, 添加图书到书架, 山水, 空集]", rows(list.mListView).toString());
		// 繁体.txt (book 4) lost its bookmark, note and chapter: 3 bookmarks remain, and notes and
		// chapters 1,2,3.
		assertEquals("31,2,3/1,2,3", marks());
		choose(list.mListView, "山水");
		choose(list.mListView, "打开书集");
		choose(list.mListView, "水边.txt");
		choose(list.mListView, "删除");
		confirmed(list);
		assertEquals("[山居.txt, 松下.txt]", rows(list.mListView).toString());
		choose(list.mListView, "松下.txt");
		choose(list.mListView, "删除（包括原文件）");
		confirmed(list);
		assertEquals("[山居.txt]", query("select bookname from table_books").toString());
		// Only 山居.txt (id 1) keeps its marks: one bookmark, note 1 and chapter 1.
		assertEquals("11/1", marks());
		// 松下.txt and 繁体.txt were deleted with their files; 水边.txt stays because it was removed
		// with 删除 alone.
		assertEquals("[山居.txt, 水边.txt]", new java.util.TreeSet<>(java.util.Arrays.asList(dir.list())).toString());
		choose(list.mListView, "删除");
		confirmed(list);
		assertEquals("[搜索, 添加图书到书架, 空集]", rows(list.mListView).toString());
		assertEquals("[空集]", query("select setname from table_bookset").toString());
		assertEquals("0null/null", marks());
		assertEquals("[]", query("select bookname from table_books").toString());
		// Deleting the set with 删除 left 山居.txt on the card.
		assertEquals("[山居.txt, 水边.txt]", new java.util.TreeSet<>(java.util.Arrays.asList(dir.list())).toString());
		assertTrue(spoken().containsAll(java.util.Arrays.asList("正在删除", "删除成功")));
	}
}
