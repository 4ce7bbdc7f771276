/*
 * Saves a novel by reading its first chapter through NovelChapterReader, then reopens it from the
 * online bookshelf and walks its chapter list against a replacement server started before each
 * test and stopped after it. Each chapter read writes its text to the file that
 * Gestures.chapterFile returns. The saved book row under RecordProvider.myBooksUri tracks the
 * current chapter name. A chapter with no content still opens, showing a notice instead.
 */
package com.elvator.book.zssqbook;

import static com.elvator.Gestures.chapterFile;
import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elvator.Gestures;
import com.elvator.book.BookContentRead;
import com.elvator.book.BookList;
import com.elvator.book.records.RecordProvider;
import com.elvator.book.records.RecordsListActivity;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A saved novel of the chapter-package service (service.example:8080/live/book/, chapter texts from the chapter host) opened from the online bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class ZssqNovelTest {
	private final ReplacementServer server = new ReplacementServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void chapterListFromTheSavedSourceAndAPaidChapterSaysSo() throws Exception {
		Gestures.signApp();
		NovelBean bean = new NovelBean();
		bean.setId("sf-new");
		bean.setTitle("松风小记");
		bean.setMoreSource(true);
		// Reading with a null index opens the first chapter, and it leaves the novel on the online
		// shelf where the later steps find it.
		new NovelChapterReader(bean, null, 0).next(app, null);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("第一章 松下\n\n山腰有一棵老松，树下常坐着一个读书人。", chapterFile());
		// Drops the reader start queued on the application so it does not linger into the shelf
		// steps.
		shadowOf(app).clearNextStartedActivities();

		BookList home = Gestures.launch();
		choose(home.mListView, "网络书架");
		RecordsListActivity shelf = Gestures.<RecordsListActivity>started(home).get();
		ListView list = shelf.mListView;
		choose(list, "松风小记");
		choose(list, "阅读");
		waitFor(() -> spoken().contains("加载成功"));
		// Four chapters fit on one page of ten, and the current chapter's row is tagged with 当前章节.
		assertEquals(Arrays.asList("章节跳转,共1页，每一页包含10个章节项目。当前第1页", "第一章 松下,当前章节", "第二章 听风", "第三章 夜雨", "第四章 下山"), rows(list));
		choose(list, "第三章 夜雨");
		waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
		// The paid third chapter still produces a file, holding its title and the fixed notice.
		assertEquals("第三章 夜雨\n\n    此章节或为收费内容，无法加载到章节内容！", chapterFile());
		BookContentRead reader = Robolectric.buildActivity(BookContentRead.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		// Key 0 in the reader moves on to the following chapter, here 第四章.
		Gestures.press(reader, KeyEvent.KEYCODE_0);
		waitFor(() -> chapterFile().equals("第四章 下山\n\n第二年春天，读书人背着书箱下山去了。"));
		Cursor row = app.getContentResolver().query(RecordProvider.myBooksUri, new String[] {"bookitem"}, null, null, null);
		assertTrue(row.moveToFirst());
		// The shelf record's bookitem JSON now names 第四章 as current, so the position is saved as
		// the reader changes chapters.
		assertEquals("第四章 下山", JSON.parseObject(row.getString(0)).getString("currentChapterName"));
		row.close();
		Gestures.swipe(BookContentRead.getPageView(), -500, 0);
	}
}
