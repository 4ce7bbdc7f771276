/*
 * Walks the main menu's file explorer over books written under the test storage. It covers folder
 * browsing, media-store search by name, and opening text books from zip and RAR archives, whose
 * text entries are written beside the archive. Book files are written in GBK. The zip and RAR
 * archives are built here, the RAR one byte by byte as stored entries with UTF-8 names.
 */
package com.elvator.book;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.elvator.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
	/**
	 * Contents are GBK-encoded, and missing parent folders are made first.
	 */
	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes("GBK")); }
		return f;
	}

	/** 选择书目 on the main menu: the file explorer in its reading mode. */
	static FileExplorer explorer() throws Exception {
		BookList list = Gestures.launch();
		choose(list.mListView, "选择书目");
		return Gestures.<FileExplorer>started(list).get();
	}

	@Test
	public void listsTheCardThenBooksOfAFolderAndOpensOne() throws Exception {
		Gestures.installSpeech();
		File dir = new File(Gestures.storage(), "书库");
		write(new File(dir, "乙集/丙.txt"), "丙");
		File book = write(new File(dir, "山居.txt"), "山中有雨。水边有花！");
		// Hidden files, LOST.DIR and images are expected to stay out of the list below.
		for (String n : new String[] {"笔记.DOCX", "稿.doc", "图.pdf", "包.zip", "照片.jpg", ".隐藏.txt", "LOST.DIR/失.txt"}) write(new File(dir, n), "x");
		FileExplorer fe = explorer();
		// The top level shows the card with its path, then search and all books.
		assertEquals("[存储卡1," + dir.getParent() + ", 搜索书籍, 全部书籍]", rows(fe.mListView).toString());
		choose(fe.mListView, "存储卡1");
		choose(fe.mListView, "书库");
		// folders first, then books and archives by pinyin
		assertEquals("[乙集,目录, 包.zip,其它文件, 笔记.DOCX,书目文件, 稿.doc,书目文件, 山居.txt,书目文件, 图.pdf,书目文件]",
				rows(fe.mListView).toString().replaceAll("其它文件/[^,\\]]*", "其它文件"));
		choose(fe.mListView, "山居.txt");
		Gestures.<BookContentRead>started(fe);
		assertTrue(spoken().toString(), spoken().stream().anyMatch(t -> t.startsWith("阅读界面，第1页,")));
		// Opening a book records its folder as the last search folder and puts it on the shelf as
		// a set named after the file.
		assertEquals(dir.getPath(), BookApplication.getInstance().getString("BookLastSearchFolder", null));
		assertEquals("[山居|" + book + "]", BookshelfTest.query("select setname, bookpath from table_bookset s join table_books b on b.setid = s._id").toString());
	}

	@Test
	public void searchesBooksByName() throws Exception {
		Gestures.installSpeech();
		Gestures.installMediaStore();
		File card = Gestures.storage();
		// Each file is registered in the media store for the search; the test expects the mp3 and
		// 水边.txt to be left out of the results.
		for (String name : new String[] {"书库/山居笔记.txt", "下载/山居图.pdf", "书库/水边.txt", "音乐/山居.mp3"}) {
			ContentValues v = new ContentValues();
			v.put("_data", write(new File(card, name), "山").getAbsolutePath());
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
		}
		FileExplorer fe = explorer();
		choose(fe.mListView, "搜索书籍");
		Gestures.input("山居");
		Gestures.waitFor(() -> spoken().contains("全部书籍界面"));
		// The rows go through a descending TreeSet so the check does not depend on the order
		// results arrive in.
		assertEquals("[山居笔记.txt,书目文件, 山居图.pdf,书目文件]", new TreeSet<>(rows(fe.mListView)).descendingSet().toString());
		Gestures.swipe(fe.mListView, -500, 0);
		choose(fe.mListView, "搜索书籍");
		Gestures.input("海");
		Gestures.waitFor(() -> spoken().contains("没有找到任何书籍"));
		// With no match, the explorer stays on its three-row top level.
		assertEquals(3, rows(fe.mListView).size());
	}

	static void zip(File f, String... namesAndTexts) throws Exception {
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				z.putNextEntry(new java.util.zip.ZipEntry(namesAndTexts[i]));
				z.write(namesAndTexts[i + 1].getBytes("GBK"));
			}
		}
	}

	static void le(ByteArrayOutputStream o, long v, int n) {
		// Writes the n low bytes of v, least significant first: v = 0x1234 and n = 2 give 0x34
		// then 0x12.
		for (int i = 0; i < n; i++) o.write((int) (v >>> (8 * i)));
	}

	/** A RAR 4 block: CRC16 (low half of the CRC32 of the rest), type, flags, size, fields. */
	static void block(ByteArrayOutputStream out, int type, int flags, byte[] fields) {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(type);
		le(h, flags, 2);
		// The size counts the whole header: 2 CRC bytes, 1 type byte, 2 flag bytes and 2 size
		// bytes make the 7, then the fields.
		le(h, fields.length + 7, 2);
		h.write(fields, 0, fields.length);
		CRC32 c = new CRC32();
		c.update(h.toByteArray());
		// The CRC covers everything after it, from type through fields, and only its low two bytes
		// are written.
		le(out, c.getValue(), 2);
		out.write(h.toByteArray(), 0, h.size());
	}

	/** A RAR 4 archive of stored (uncompressed) files, with UTF-8 names, written after the format's technote. */
	static void rar(File f, String... namesAndTexts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
		block(out, 0x73, 0, new byte[6]);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			byte[] name = namesAndTexts[i].getBytes("UTF-8"), data = namesAndTexts[i + 1].getBytes("GBK");
			CRC32 c = new CRC32();
			c.update(data);
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			// Both size fields hold data.length because nothing is compressed; the data's CRC32
			// follows.
			le(h, data.length, 4); le(h, data.length, 4); h.write(3); le(h, c.getValue(), 4); le(h, 0x5a210000L, 4);
			h.write(20); h.write(0x30); le(h, name.length, 2); le(h, 0x20, 4); h.write(name, 0, name.length);
			block(out, 0x74, 0x8000 | 0x200, h.toByteArray());
			out.write(data, 0, data.length);
		}
		block(out, 0x7b, 0x4000, new byte[0]);
		try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
	}

	@Test
	public void takesTheTextBooksOutOfArchivesBesideThem() throws Exception {
		Gestures.installSpeech();
		File dir = new File(Gestures.storage(), "书库/包");
		dir.mkdirs();
		// The zip holds one text, an image and an entry whose name leads out of the folder.
		zip(new File(dir, "单.zip"), "山居.txt", "山中有雨。", "图.jpg", "x", "../逃.txt", "出");
		rar(new File(dir, "多.rar"), "上卷/甲.txt", "甲", "乙.TXT", "乙", "../逃2.txt", "出", "图.jpg", "x");
		FileExplorer fe = explorer();
		choose(fe.mListView, "存储卡1");
		choose(fe.mListView, "书库");
		choose(fe.mListView, "包");
		choose(fe.mListView, "单.zip");
		// The reader starts only after unpacking, so the test waits for its intent.
		Gestures.waitFor(() -> org.robolectric.Shadows.shadowOf(fe).peekNextStartedActivity() != null);
		Gestures.<BookContentRead>started(fe);
		// A zip with one text book opens it straight in the reader.
		assertEquals("山中有雨。", BookshelfTest.page().trim());
		choose(fe.mListView, "多.rar");
		Gestures.waitFor(() -> spoken().contains("全部书籍界面"));
		// A RAR with two texts opens no reader but lists both for choosing.
		assertEquals("[甲.txt,书目文件, 乙.TXT,书目文件]", rows(fe.mListView).toString());
		// 上卷/甲.txt keeps its folder, and no image is taken out of either archive.
		assertEquals("[上卷, 乙.TXT, 单.zip, 多.rar, 山居.txt]", new TreeSet<>(Arrays.asList(dir.list())).toString());
		assertEquals("甲", new String(java.nio.file.Files.readAllBytes(new File(dir, "上卷/甲.txt").toPath()), "GBK"));
		// Neither entry naming a parent folder was written above the archive's folder.
		assertFalse(new File(dir.getParentFile(), "逃.txt").exists() || new File(dir.getParentFile(), "逃2.txt").exists());
	}
}
