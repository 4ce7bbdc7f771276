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

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes("GBK")); }
		return f;
	}

	@Test
	public void browsesTheCardAndOpensABook() throws Exception {
		Gestures.installSpeech();
		File card = Gestures.storage();
		File dir = new File(card, "书库");
		write(new File(dir, "乙集/丙.txt"), "丙");
		write(new File(dir, "山居.txt"), "山中有雨。水边有花！");
		write(new File(dir, "笔记.DOCX"), "x");
		write(new File(dir, "照片.jpg"), "x");
		write(new File(dir, ".隐藏.txt"), "x");
		new File(dir, "LOST.DIR").mkdirs();
		BookList list = Gestures.launch();
		choose(list.mListView, "选择书目");
		FileExplorer fe = Gestures.<FileExplorer>started(list).get();
		System.out.println(rows(fe.mListView));
		choose(fe.mListView, "存储卡1");
		System.out.println(rows(fe.mListView));
		choose(fe.mListView, "书库");
		System.out.println(rows(fe.mListView));
		choose(fe.mListView, "山居.txt");
		BookContentRead r = Gestures.<BookContentRead>started(fe).get();
		System.out.println(spoken());
	}

	@Test
	public void searchesBooksByName() throws Exception {
		Gestures.installSpeech();
		File card = Gestures.storage();
		Gestures.installMediaStore();
		for (String name : new String[] {"书库/山居笔记.txt", "下载/山居图.pdf", "书库/水边.txt", "音乐/山居.mp3"}) {
			android.content.ContentValues v = new android.content.ContentValues();
			v.put("_data", write(new File(card, name), "山").getAbsolutePath());
			org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(android.provider.MediaStore.Files.getContentUri("external"), v);
		}
		BookList list = Gestures.launch();
		choose(list.mListView, "选择书目");
		FileExplorer fe = Gestures.<FileExplorer>started(list).get();
		choose(fe.mListView, "搜索书籍");
		Gestures.input("山居");
		Thread.sleep(500);
		System.out.println(spoken());
		System.out.println(rows(fe.mListView));
		Gestures.swipe(fe.mListView, -500, 0);
		choose(fe.mListView, "搜索书籍");
		Gestures.input("海");
		Thread.sleep(500);
		System.out.println(spoken());
		System.out.println(rows(fe.mListView));
	}

	static void zip(File f, String... namesAndTexts) throws Exception {
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				z.putNextEntry(new java.util.zip.ZipEntry(namesAndTexts[i]));
				z.write(namesAndTexts[i + 1].getBytes("GBK"));
			}
		}
	}

	@Test
	public void extractsTheTextBooksOfArchives() throws Exception {
		Gestures.installSpeech();
		File dir = new File(Gestures.storage(), "书库/包");
		dir.mkdirs();
		zip(new File(dir, "单.zip"), "山居.txt", "山中有雨。", "图.jpg", "x", "../逃.txt", "出");
		zip(new File(dir, "多.zip"), "上卷/甲.txt", "甲", "乙.TXT", "乙");
		BookList list = Gestures.launch();
		choose(list.mListView, "选择书目");
		FileExplorer fe = Gestures.<FileExplorer>started(list).get();
		choose(fe.mListView, "存储卡1");
		choose(fe.mListView, "书库");
		choose(fe.mListView, "包");
		System.out.println(rows(fe.mListView));
		choose(fe.mListView, "单.zip");
		Thread.sleep(500);
		spoken();
		System.out.println(java.util.Arrays.toString(dir.list()) + new File(dir.getParentFile(), "逃.txt").exists());
		BookContentRead r = Gestures.<BookContentRead>started(fe).get();
		System.out.println(spoken());
		choose(fe.mListView, "多.zip");
		Thread.sleep(500);
		System.out.println(spoken());
		System.out.println(rows(fe.mListView));
	}
}
