/*
 * Opens a two-book set in BookContentRead through a ViewAction intent, then reads aloud by taps
 * and checks, from the sentences sent to SpeakService, where reading pauses, resumes and ends. A
 * ShadowAudioTrack listener can hold playback at one sentence, so that the page and paused state
 * can be checked at a known point. Each test must call openSet first, because the @After hook
 * destroys the reader that it created.
 */
package com.elvator.book;

import static com.elvator.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.elvator.Gestures;
import com.elvator.stubs.SpeakService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J18: reading aloud through the companion speech app (its stand-in), sentence after sentence to the end of the set. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
	/**
	 * Spoken once the last sentence of the set, or of a book when reading on to the next book is
	 * off, has been read.
	 */
	private static final String END = "已阅读到文件尾,请返回重新选择书目";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<BookContentRead> reader;

	@After
	public void close() {
		reader.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	// A set of two books, 上卷 (lines of "上卷第N句。", 17 a page) and 下卷 (3 lines), its first book open as a file manager hands it over.
	private void openSet(int lines) throws Exception {
		Gestures.installSpeech();
		BookSpeaker.callback = null; // the reader of the last test, which a new process has not
		SQLiteDatabase db = BookshelfDbHelper.getSharedDatabase(app);
		ContentValues row = new ContentValues();
		row.put("setname", "山居");
		// The set row's id links both book rows to the set.
		long setId = db.insert("table_bookset", null, row);
		File first = null;
		for (String name : new String[] {"上卷", "下卷"}) {
			StringBuilder text = new StringBuilder();
			// The first book gets the number of lines asked for, the second always 3. openSet(50)
			// gives 50 lines in 上卷 and 3 in 下卷.
			for (int i = 1; i <= (first == null ? lines : 3); i++) text.append(name).append("第").append(i).append("句。\n");
			File file = new File(app.getFilesDir(), name + ".txt");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(text.toString().getBytes("UTF-8"));
			}
			row.clear();
			row.put("setid", setId);
			row.put("bookname", file.getName());
			row.put("bookpath", file.getAbsolutePath());
			// db.insert returns the rowid, which is copied into _id for the new book row.
			db.execSQL("update table_books set _id = rowid where rowid = ?", new Object[] {db.insert("table_books", null, row)});
			if (first == null) first = file;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "text/plain");
		// The target is resolved through the manifest, so the test also checks that the reader
		// accepts this kind of view intent.
		intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		reader = Robolectric.buildActivity(BookContentRead.class, intent).setup();
	}

	/**
	 * Polls for up to about 8 s and asserts nothing, leaving the caller's asserts to show what was
	 * said.
	 */
	private void waitFor(String said) throws Exception {
		for (int i = 0; i < 400 && !SpeakService.said().contains(said); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private int page(String book) {
		// Reads the page saved for the named book file.
		try (Cursor c = BookshelfDbHelper.getSharedDatabase(app).rawQuery("select currentpagenumber from table_books where bookname = ?", new String[] {book})) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void readsSentenceAfterSentencePausesResumesAndGoesOnToTheNextBookOfTheSet() throws Exception {
		openSet(50);
		// the sound device plays the 25th sentence (page 2) only when reading stops or it is let go
		AtomicReference<String> hold = new AtomicReference<>("上卷第25句。");
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			while (SpeakService.said().contains(hold.get()) && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) SystemClock.sleep(5);
		});
		// A tap on the page starts reading.
		tap(BookContentRead.getPageView());
		waitFor("上卷第25句。");
		List<String> said = SpeakService.said();
		assertEquals(said.toString(), "上卷第1句。", said.get(0));
		assertEquals(said.toString(), "上卷第24句。", said.get(said.size() - 2));
		assertEquals(2, page("上卷.txt"));
		assertTrue(BookContentRead.getPageView().getContentDescription().toString().contains("上卷第25句。"));

		tap(BookContentRead.getPageView());
		// 50 lines at 17 a page make 3 pages (17, 17, 16), so the pause announces page 2 of 3.
		assertTrue(SpeakService.said().toString(), SpeakService.said().contains("暂停,当前页为第2页,共3页"));
		hold.set(null);
		tap(BookContentRead.getPageView());
		waitFor(END);
		said = SpeakService.said();
		// After the resume, the sentence after the last 25 said must be 26, so reading goes on
		// from the next sentence.
		assertEquals(said.toString(), "上卷第26句。", said.get(said.lastIndexOf("上卷第25句。") + 1));
		// After 上卷's last sentence reading moves straight on to 下卷, and the end prompt comes after
		// 下卷's last.
		assertEquals(said.toString(), "下卷第1句。", said.get(said.indexOf("上卷第50句。") + 1));
		assertEquals(said.toString(), END, said.get(said.indexOf("下卷第3句。") + 1));
	}

	@Test
	public void endOfTheBookIsSaidWhenReadNextBookIsOff() throws Exception {
		// Turned off before the set opens, so 上卷's 3 lines end with the end prompt.
		BookApplication.getInstance().putBoolean("AutoReadNextValue", false);
		openSet(3);
		tap(BookContentRead.getPageView());
		waitFor(END);
		List<String> said = SpeakService.said();
		assertEquals(said.toString(), END, said.get(said.indexOf("上卷第3句。") + 1));
		assertFalse(said.contains("下卷第1句。"));

		// the prompts' link stays on the companion app when reading stops; Android may connect it after the reader's own, as here
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
			// Connects every other bound connection to the same speech service, after the reader's
			// own connection.
			if (c != BookSpeaker.serviceConnection) c.onServiceConnected(null, BookSpeaker.service.asBinder());
		}
		// A left key and then the menu key are expected to bring the spoken reading menu, although
		// reading has already stopped.
		ReaderSelectionTest.key(reader.get(), KeyEvent.KEYCODE_DPAD_LEFT, 1);
		ReaderSelectionTest.key(reader.get(), KeyEvent.KEYCODE_MENU, 1);
		waitFor("阅读菜单");
		assertTrue(SpeakService.said().toString(), SpeakService.said().contains("阅读菜单"));
	}
}
