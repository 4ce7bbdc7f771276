/*
 * Tests the 网络书架 and 网络书签 screens reached from the main menu, using records created the way
 * reading creates them. read() asks an online novel reader of one kind for its next chapter, then
 * waits until RecordProvider.myBooksUri holds the given number of rows. The rising counts passed
 * in therefore expect one new shelf row per call. The first test fills the shelf with four reader
 * kinds, then opens one, reads on, deletes one and deletes all. The second checks that each
 * chapter list stops observing its record once left. The third adds bookmarks from the reader and
 * works the bookmark list the same way.
 */
package com.elvator.book.records;

import static com.elvator.Gestures.chapterFile;
import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.press;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elvator.Gestures;
import com.elvator.book.BookContentRead;
import com.elvator.book.BookList;
import com.elvator.book.R;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.crawlerbook.NovelChapterReader;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.parser.BiqugeStrategy;
import com.elvator.dmbook.DmNovelRead;
import com.elvator.dmbook.bean.Novel;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** 网络书架 and 网络书签 as the main menu opens them, with novels of each online reader kind saved by reading them. */
@RunWith(RobolectricTestRunner.class)
public class OnlineShelfTest {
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

	/**
	 * Counts the rows behind any provider uri and closes the cursor before answering.
	 */
	private int count(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Reads an online novel's next chapter as the app does (the reader opens it); waits until it is on the shelf. */
	private void read(NetNovelRead novel, int shelved) throws Exception {
		// The shelf row appears asynchronously, hence the wait on the exact count.
		novel.next(app, null);
		waitFor(() -> count(RecordProvider.myBooksUri) == shelved);
	}

	private static CrawlNovelReader sampleSiteNovel() throws Exception {
		// The site file's rules.chapter value is taken as text and parsed into a Chapter, the rule
		// set CrawlNovelReader reads the chapter list with.
		Chapter rules = JSON.parseObject(JSON.parseObject(new String(Files.readAllBytes(new File("stubs/data/site1.example/site.json").toPath()), "UTF-8"))
				.getJSONObject("rules").getString("chapter"), Chapter.class);
		com.elvator.newcrawler.bean.CrawlNovel novel = new com.elvator.newcrawler.bean.CrawlNovel();
		novel.setName("山海行");
		novel.setChaptersUrl("http://site1.example/book/1/");
		return new CrawlNovelReader(rules, novel, null, 0);
	}

	/** The activity that the main menu command title starts. */
	private RecordsListActivity open(BookList home, String title) throws Exception {
		choose(home.mListView, title);
		// The menu row starts the records activity; started(home) builds the activity the menu
		// asked for.
		return Gestures.<RecordsListActivity>started(home).get();
	}

	private static BookContentRead reader(Intent intent) {
		return Robolectric.buildActivity(BookContentRead.class, intent).setup().get();
	}

	@Test
	public void shelfListsEachKindOpensTheChapterListAtTheCurrentChapterReadsOnAndDeletes() throws Exception {
		Gestures.signApp();
		Novel dm = new Novel();
		dm.setId(7);
		dm.setName("江村纪事");
		dm.setChapterCount(22);
		read(new DmNovelRead(dm, 0, null, 0), 1);
		NovelBean zs = new NovelBean();
		zs.setId("sf-new");
		zs.setTitle("松风小记");
		zs.setMoreSource(true);
		read(new com.elvator.book.zssqbook.NovelChapterReader(zs, null, 0), 2);
		BiqugeStrategy biquge = new BiqugeStrategy();
		CrawlNovel novel = new CrawlNovel();
		novel.setNovelName("云中剑");
		novel.setbInfoUrl("http://biquge.example/book/2/");
		biquge.setNovel(novel);
		read(new NovelChapterReader(biquge, novel, null, 0), 3);
		read(sampleSiteNovel(), 4);
		// Drops the intents the reads queued, so later checks of started activities see only those
		// started by the screens.
		shadowOf(app).clearNextStartedActivities();

		BookList home = Gestures.launch();
		RecordsListActivity shelf = open(home, "网络书架");
		ListView list = shelf.mListView;
		assertTrue(spoken().contains("网络书架主界面"));
		// Rows keep reading order and pair each name with its current chapter.
		assertEquals(Arrays.asList("江村纪事,第一章 春水", "松风小记,第一章 松下", "云中剑,第一章 断剑", "山海行,第一章 出山"), rows(list));
		choose(list, "云中剑");
		assertEquals(Arrays.asList("阅读", "删除该网络小说", "全部删除网络小说"), rows(list));
		choose(list, "阅读");
		waitFor(() -> spoken().contains("加载成功"));
		// The chapter list starts with a page-jump row (one page of up to 10 chapters), and marks
		// the record's current chapter.
		assertEquals(Arrays.asList("章节跳转,共1页，每一页包含10个章节项目。当前第1页", "第一章 断剑,当前章节", "第二章 旧约", "第三章 重铸"), rows(list));
		choose(list, "第一章 断剑");
		// The chapter file is written before the reader is started, so it is checked once a start
		// is pending.
		waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
		assertTrue(chapterFile().startsWith("第一章 断剑\n\n") && chapterFile().contains("剑身上刻着一个云字。"));
		BookContentRead reader = reader(shadowOf(shelf).getNextStartedActivity());
		// Key 0 moves the reader to the next chapter, as the wait for 第二章 旧约 shows.
		press(reader, KeyEvent.KEYCODE_0);
		waitFor(() -> chapterFile().startsWith("第二章 旧约"));
		assertTrue(chapterFile().contains("老铁匠说，这剑的主人十年前许过一个约定。"));
		// leaves the reader as the user does (a reader still open brings itself back when a list screen resumes)
		Gestures.swipe(BookContentRead.getPageView(), -500, 0);
		// The record is stored as JSON text in bookitem; nextChapterIndex 1 is the second chapter
		// just read.
		Cursor row = app.getContentResolver().query(RecordProvider.myBooksUri, new String[] {"bookitem"}, "bookitem like ?", new String[] {"%云中剑%"}, null);
		assertTrue(row.moveToFirst());
		assertEquals(1, JSON.parseObject(row.getString(0)).getIntValue("nextChapterIndex"));
		row.close();

		// Two left swipes return from the chapter list to the shelf's book rows.
		Gestures.swipe(list, -500, 0);
		Gestures.swipe(list, -500, 0);
		choose(list, "江村纪事");
		choose(list, "删除该网络小说");
		Gestures.confirm();
		assertTrue(spoken().contains("删除成功"));
		// 云中剑 now shows 第二章 旧约: the shelf reflects the updated record.
		assertEquals(Arrays.asList("松风小记,第一章 松下", "云中剑,第二章 旧约", "山海行,第一章 出山"), rows(list));
		choose(list, "山海行");
		choose(list, "全部删除网络小说");
		Gestures.confirm();
		// Deleting everything finishes the shelf and leaves the table empty.
		assertTrue(shelf.isFinishing());
		assertEquals(0, count(RecordProvider.myBooksUri));
		choose(home.mListView, "网络书架");
		// With an empty shelf, the menu row starts nothing and speaks a message instead.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(spoken().contains("您的网络书架没有任何小说"));
	}

	@Test
	public void leavingAChapterListStopsWatchingTheBookRecord() throws Exception {
		Gestures.signApp();
		NovelBean zs = new NovelBean();
		zs.setId("sf-new");
		zs.setTitle("松风小记");
		zs.setMoreSource(true);
		read(new com.elvator.book.zssqbook.NovelChapterReader(zs, null, 0), 1);
		BiqugeStrategy biquge = new BiqugeStrategy();
		CrawlNovel novel = new CrawlNovel();
		novel.setNovelName("云中剑");
		novel.setbInfoUrl("http://biquge.example/book/2/");
		biquge.setNovel(novel);
		read(new NovelChapterReader(biquge, novel, null, 0), 2);
		read(sampleSiteNovel(), 3);
		shadowOf(app).clearNextStartedActivities();

		RecordsListActivity shelf = open(Gestures.launch(), "网络书架");
		ListView list = shelf.mListView;
		for (String name : new String[] {"松风小记", "云中剑", "山海行"}) {
			choose(list, name);
			choose(list, "阅读");
			// Leaves only once the chapter list has loaded, so its watch on the record has begun.
			waitFor(() -> rows(list).get(0).startsWith("章节跳转"));
			Gestures.swipe(list, -500, 0);
			Gestures.swipe(list, -500, 0);
			Cursor row = app.getContentResolver().query(RecordProvider.myBooksUri, new String[] {"_id"}, "bookitem like ?", new String[] {"%" + name + "%"}, null);
			assertTrue(row.moveToFirst());
			Uri record = Uri.withAppendedPath(RecordProvider.myBooksUri, row.getString(0));
			row.close();
			// After going back twice, no content observer may remain on that book's record uri.
			assertEquals(name, 0, shadowOf(shelf.getContentResolver()).getContentObservers(record).size());
		}
	}

	@Test
	public void bookmarkAddedWhileReadingContinuesThereAndIsDeleted() throws Exception {
		Gestures.installSpeech();
		CrawlNovelReader novel = sampleSiteNovel();
		read(novel, 1);
		BookContentRead reader = reader(shadowOf(app).getNextStartedActivity());
		Gestures.swipe(BookContentRead.getPageView(), 500, 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		choose((ListView) menu.findViewById(R.id.list), "添加书签");
		assertTrue(spoken().stream().anyMatch(s -> s.contains("购买正式版")));
		// Through the menu the free edition only speaks the purchase message and stores nothing.
		assertEquals(0, count(RecordProvider.myRecordsUri));
		// behind the free-edition check: what the menu's 添加书签 runs
		reader.addBookmark();
		press(reader, KeyEvent.KEYCODE_0);
		waitFor(() -> chapterFile().startsWith("第二章 渡河"));
		// A second bookmark in 第二章 渡河 gives two records with different chapters.
		reader.addBookmark();
		assertEquals(2, count(RecordProvider.myRecordsUri));
		Gestures.swipe(BookContentRead.getPageView(), -500, 0);
		shadowOf(app).clearNextStartedActivities();

		BookList home = Gestures.launch();
		RecordsListActivity marks = open(home, "网络书签");
		ListView list = marks.mListView;
		assertTrue(spoken().contains("网络书签主界面"));
		// The newest bookmark is listed first.
		assertEquals(Arrays.asList("山海行,第二章 渡河", "山海行,第一章 出山"), rows(list));
		choose(list, "山海行");
		choose(list, "阅读");
		waitFor(() -> shadowOf(marks).peekNextStartedActivity() != null);
		assertTrue(chapterFile().startsWith("第二章 渡河"));
		// The reader is pointed at smbook.txt in the app's files folder, holding the bookmark's
		// chapter.
		assertEquals(new File(app.getFilesDir(), "smbook.txt").getPath(), shadowOf(marks).getNextStartedActivity().getStringExtra("BookPathName"));

		choose(list, "删除该网络书签");
		Gestures.confirm();
		assertTrue(spoken().contains("删除成功"));
		assertEquals(Arrays.asList("山海行,第一章 出山"), rows(list));
		choose(list, "山海行");
		choose(list, "全部删除网络书签");
		Gestures.confirm();
		// Deleting all bookmarks finishes the screen and empties myRecordsUri, so the menu row
		// then starts nothing.
		assertTrue(marks.isFinishing());
		assertEquals(0, count(RecordProvider.myRecordsUri));
		choose(home.mListView, "网络书签");
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(spoken().contains("您没有保留任何网络书签"));
	}
}
