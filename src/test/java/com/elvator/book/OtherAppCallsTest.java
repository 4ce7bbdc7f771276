/*
 * Starts the app's services with action intents resolved through the manifest, as other apps do,
 * and checks what each action does to the reader or the shelf. A reader is either opened directly
 * (open) or started by a service in a new task (reader). A ShadowAudioTrack listener holds
 * playback at a chosen sentence through the hold field, so a test can act while reading is at a
 * known point. Shelf books are written straight into the bookshelf database, and online books are
 * served by a ReplacementServer. The @After hook releases the hold first and then tears down every
 * activity and service that was recorded.
 */
package com.elvator.book;

import static com.elvator.Gestures.chapterFile;
import static com.elvator.Gestures.installSpeech;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.tap;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;

import com.elvator.book.records.RecordProvider;
import com.elvator.crawlerbook.NovelChapterReader;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.parser.BiqugeStrategy;
import com.elvator.stubs.ReplacementServer;
import com.elvator.stubs.SpeakService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J61-J64: what other apps (a voice assistant, a shortcut) start MusicPlayService with. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppCallsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller created here is recorded so close() can pause, stop and destroy it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	/**
	 * Started only by the test that reads online novels, and stopped after every test.
	 */
	private final ReplacementServer server = new ReplacementServer();
	// the sound device plays this sentence only when reading stops or it is let go (null)
	private final AtomicReference<String> hold = new AtomicReference<>();

	@After
	public void close() {
		// Cleared first, so any audio listener still blocking a playing track returns before the
		// activities are destroyed.
		hold.set(null);
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		for (ServiceController<?> s : services) s.destroy();
		server.stop();
		BookshelfDbHelper.closeDatabase();
	}

	/** Starts the service that the manifest resolves for action, as another app does. */
	@SuppressWarnings("unchecked")
	private void call(String action, String key) throws Exception {
		// The package is set so resolveService only looks at this app's manifest. The extra is
		// left out for a null key, while an empty key is still sent.
		Intent intent = new Intent(action).setPackage(app.getPackageName());
		if (key != null) intent.putExtra("searchkey", key);
		intent.setComponent(app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName());
		// Each call builds a new service instance with start id 1, which close() destroys later.
		services.add(Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1));
		// Runs the main-thread work that the command posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A book of 200 sentences open in the reader, reading held at the sentence held; no reader open before (a new process). */
	private BookContentRead open(String held) throws Exception {
		// The callback is cleared so the new reader does not meet the previous test's reader, much
		// as in a freshly started process.
		installSpeech();
		BookSpeaker.callback = null;
		hold.set(held);
		// Once the held sentence is among those said, each later audio buffer blocks while the
		// track plays. Playback therefore stalls right after that sentence until reading stops or
		// hold changes. With hold null the loop ends at once.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			while (SpeakService.said().contains(hold.get()) && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) SystemClock.sleep(5);
		});
		return ReaderSelectionTest.open(opened, ReaderSelectionTest.text());
	}

	private static String sentence(int n) {
		// sentence(2), for example, gives "第2句话在这里。".
		return "第" + n + "句话在这里。";
	}

	private static void waitSaid(String said) throws Exception {
		waitFor(() -> SpeakService.said().contains(said));
	}

	/** The reader that the service started (a new task), set up as Android does. */
	private BookContentRead reader() throws Exception {
		// The service starts the reader asynchronously, so the test waits for the start before
		// taking it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BookContentRead.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityController<BookContentRead> reader = Robolectric.buildActivity(BookContentRead.class, intent).setup();
		opened.add(reader);
		return reader.get();
	}

	/**
	 * With no book open the action opens a main menu in a new task. Once a book is open, the same
	 * action starts reading.
	 */
	@Test
	public void quickStartOpensTheMainMenuWithNoBookOpenElseStartsReading() throws Exception {
		installSpeech();
		// With no content reader set, the action has no open book to go to.
		BookVoiceConfig.setContentRead(null);
		call("com.elvator.book.quickstart", null);
		Intent menu = shadowOf(app).getNextStartedActivity();
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		opened.add(Robolectric.buildActivity((Class<Activity>) Class.forName(menu.getComponent().getClassName()), menu).setup());
		assertEquals("选择书目主界面", spoken().get(spoken().size() - 1));

		open(sentence(2));
		call("com.elvator.book.quickstart", null);
		waitSaid(sentence(2));
		// Sentence 0 is expected three places from the end, so reading is expected to start from
		// the top of the book.
		assertEquals(sentence(0), SpeakService.said().get(SpeakService.said().size() - 3));
	}

	@Test
	public void readStatusPausesAndResumesTheOpenBook() throws Exception {
		// With no reader open, the first call is expected to start nothing.
		BookVoiceConfig.setContentRead(null);
		call("com.elvator.dmvoice.readstatus", null);
		assertNull(shadowOf(app).getNextStartedActivity());

		open(sentence(2));
		tap(BookContentRead.getPageView());
		waitSaid(sentence(2));
		call("com.elvator.dmvoice.readstatus", null);
		// The first call during reading pauses and announces the page, here page 1 of 12.
		assertTrue(SpeakService.said().toString(), SpeakService.said().contains("暂停,当前页为第1页,共12页"));
		assertFalse(BookSpeaker.getInstance().isPlaying());
		// The hold moves to sentence 4 before the second call, so resumed reading can pass
		// sentence 2 and the test can wait for 4.
		hold.set(sentence(4));
		call("com.elvator.dmvoice.readstatus", null);
		waitSaid(sentence(4));
		assertTrue(BookSpeaker.getInstance().isPlaying());
	}

	@Test
	public void readUpOrDownReadsOnFromTheNextSentence() throws Exception {
		open(sentence(3));
		// Three calls while reading is held at sentence 3.
		for (int i = 0; i < 3; i++) call("com.elvator.dmvoice.readUporDown", null);
		waitSaid(sentence(3));
		// Sentence 0 must never be said, and sentence 2 must come just before the final sentence
		// 3.
		assertFalse(SpeakService.said().toString(), SpeakService.said().contains(sentence(0)));
		assertEquals(sentence(2), SpeakService.said().get(SpeakService.said().size() - 2));
	}

	/** A shelf set named name holding book file, read up to readprocess (a byte offset) on page; last read at time. */
	private static void shelve(String name, File book, int readprocess, int page, long time) {
		// Writes one set row and one book row into the shared database that the app reads.
		SQLiteDatabase db = BookshelfDbHelper.getSharedDatabase(RuntimeEnvironment.getApplication());
		ContentValues row = new ContentValues();
		row.put("setname", name);
		row.put("last_readed", time);
		long setId = db.insert("table_bookset", null, row);
		row.clear();
		row.put("setid", setId);
		row.put("bookname", book.getName());
		row.put("bookpath", book.getPath());
		row.put("readprocess", readprocess);
		row.put("currentpagenumber", page);
		// db.insert returns the new row's rowid. The update copies it into _id, so the book row
		// has an _id equal to its rowid.
		db.execSQL("update table_books set _id = rowid where rowid = ?", new Object[] {db.insert("table_books", null, row)});
	}

	@Test
	public void searchBookOpensTheShelfBookReadLastAtItsPlace() throws Exception {
		installSpeech();
		File read = ReaderOpenTest.book("山居笔记.txt", "UTF-8");
		String text = new String(Files.readAllBytes(read.toPath()), "UTF-8");
		// readprocess is the UTF-8 byte count of the text before "山居笔记第17行", so the book reopens
		// at that line on page 2, with last read time 1.
		shelve("山居笔记", read, text.substring(0, text.indexOf("山居笔记第17行")).getBytes("UTF-8").length, 2, 1);
		// a newer set not read yet
		shelve("山居杂记", ReaderOpenTest.book("山居杂记.txt", "UTF-8"), 0, 1, 2);
		// Adds one chapter row for the first book, which the reader is expected to load as that
		// book's only chapter.
		BookshelfDbHelper.getSharedDatabase(app).execSQL("insert into table_chapters(bookid, chapterPos, chapterTitle) select _id, 0, '第一章' from table_books where bookname = ?", new Object[] {read.getName()});
		// "山居" matches both sets. 山居笔记 is expected, even though 山居杂记 has the larger last_readed.
		call("com.elvator.dmvoice.searchbook", "山居");
		BookContentRead reader = reader();
		// The spoken line is matched with an optional middle part, so it passes with or without
		// the page count.
		assertTrue(spoken().toString(), spoken().get(spoken().size() - 2).matches("阅读界面，第2页,(共4页,请)?点击屏幕以开始阅读"));
		assertTrue(BookContentRead.getPageView().getContentDescription().toString().startsWith("山居笔记第17行有雨有花"));
		assertEquals(1, ((BookInSelf) ReflectionHelpers.getField(reader, "book")).getBookChapters().size());

		// another shelf book asked for goes to the open reader (one task)
		call("com.elvator.dmvoice.searchbook", "杂记");
		// The second request is handed as a new intent to the reader already open, not built as a
		// second reader.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		((ActivityController<?>) opened.get(0)).newIntent(shadowOf(app).getNextStartedActivity());
		assertEquals(new File(read.getParent(), "山居杂记.txt").getPath(), BookApplication.getInstance().getLastReadingPath());
		assertTrue(BookContentRead.getPageView().getContentDescription().toString().startsWith("山居笔记第0行有雨有花"));
	}

	/**
	 * Covers the order of choices: an empty key does nothing, a saved online novel resumes its
	 * chapter, and otherwise the first web result is read and added to the online shelf.
	 */
	@Test
	public void searchBookElseResumesASavedNovelElseReadsTheFirstWebHitAndIgnoresNoKey() throws Exception {
		server.start();
		installSpeech();
		// 云中剑 saved on the online shelf by reading its second chapter
		BiqugeStrategy biquge = new BiqugeStrategy();
		CrawlNovel novel = new CrawlNovel();
		novel.setNovelName("云中剑");
		novel.setbInfoUrl("http://biquge.example/book/2/");
		biquge.setNovel(novel);
		// Reads chapter index 1, the second chapter, of 云中剑, which saves the novel at that
		// chapter.
		new NovelChapterReader(biquge, novel, null, 1).next(app, null);
		waitFor(() -> chapterFile().startsWith("第二章 旧约"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The activity and file this setup produced are cleared, so the later checks only see what
		// the searchbook calls produce.
		shadowOf(app).clearNextStartedActivities();
		new File(app.getFilesDir(), "smbook.txt").delete();

		call("com.elvator.dmvoice.searchbook", "");
		// Half a second of real time for the empty-key call to do anything before the asserts
		// check that it did not.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", chapterFile());

		// 云中 matches the saved 云中剑, so reading resumes at its second chapter, not its first.
		call("com.elvator.dmvoice.searchbook", "云中");
		reader();
		assertTrue(chapterFile(), chapterFile().startsWith("第二章 旧约\n\n"));

		// 星河 matches nothing saved, so its first chapter is read from the web, and a row for 星河渡
		// is expected on the online shelf.
		call("com.elvator.dmvoice.searchbook", "星河");
		reader();
		assertTrue(chapterFile(), chapterFile().startsWith("第一章 小舟\n\n"));
		waitFor(() -> {
			try (Cursor c = app.getContentResolver().query(RecordProvider.myBooksUri, null, "bookitem like ?", new String[] {"%星河渡%"}, null)) {
				return c.getCount() == 1;
			}
		});
	}
}
