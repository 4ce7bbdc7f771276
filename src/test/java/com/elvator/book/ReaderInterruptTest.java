/*
 * Checks what stops, pauses or moves reading in BookContentRead: a sleep timer, phone calls
 * reported by the telephony manager and by a broadcast, headset buttons through the reader's media
 * session, storage removal and leaving with a swipe. open() installs the speech app and a
 * ShadowAudioTrack listener that holds playback after the sentence in hold, so each check happens
 * while reading sits at a known sentence. last() waits and returns the most recent sentence that
 * SpeakService was asked to say, which is how a test checks that reading stayed put or moved on.
 * The @After hook clears hold before destroying the readers, so no listener keeps a track blocked.
 */
package com.elvator.book;

import static com.elvator.Gestures.installSpeech;
import static com.elvator.Gestures.pick;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.swipe;
import static com.elvator.Gestures.tap;
import static com.elvator.book.ReaderSelectionTest.refused;
import static com.elvator.book.ReaderSelectionTest.list;
import static com.elvator.book.ReaderSelectionTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.stubs.SpeakService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReaderInterruptTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every reader opened is recorded so close() can pause, stop and destroy it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	// the sound device plays this sentence only when reading is stopped or it is let go (null)
	private final AtomicReference<String> hold = new AtomicReference<>();

	@After
	public void close() {
		hold.set(null);
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	/** The companion speech app installed, the book open, reading held at the sentence held. */
	private BookContentRead open(String text, String held) throws Exception {
		installSpeech();
		hold.set(held);
		// After the held sentence has been said, each audio buffer blocks while the track plays,
		// until hold changes or reading stops. A null hold never blocks.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			while (SpeakService.said().contains(hold.get()) && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) SystemClock.sleep(5);
		});
		return ReaderSelectionTest.open(opened, text);
	}

	private static String sentence(int n) {
		return "第" + n + "句话在这里。";
	}

	/**
	 * Polls for up to about 8 s, then asserts, and prints everything said if the sentence never
	 * came.
	 */
	private static void waitFor(String said) throws Exception {
		for (int i = 0; i < 400 && !SpeakService.said().contains(said); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(SpeakService.said().toString(), SpeakService.said().contains(said));
	}

	/** What the stand-in was last asked to read, after reading has had time to go on. */
	private static String last() throws Exception {
		// 300 ms of real time and one idle let reading go on if it is going to, before the last
		// item is read. Something must already have been said.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> said = SpeakService.said();
		return said.get(said.size() - 1);
	}

	private int setting(String name) {
		// Gives -1 when the setting has never been written.
		return Settings.System.getInt(app.getContentResolver(), name, -1);
	}

	/**
	 * SleepTimer is instrumented so that its time follows the Robolectric clock, which idleFor
	 * moves.
	 */
	@Test
	@Config(instrumentedPackages = "com.elvator.book.SleepTimer") // its clock is the test's
	public void sleepTimerStopsReadingAfterItsTime() throws Exception {
		BookContentRead reader = open(ReaderSelectionTest.text(), sentence(3));
		View page = BookContentRead.getPageView();
		swipe(page, 500, 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		// Row 8 of the reader's menu leads to the timer; refused(1) and the MenuHandler taken from
		// the dialog are then used to show the timer's own menu.
		pick(list(menu), 8);
		refused(1);
		MenuHandler handler = (MenuHandler) page(menu);
		handler.menu.showAutoSleepMenu((ChapterListDialog) menu);
		assertTrue(spoken().contains("读书定时睡眠设置界面"));
		pick(list(menu), 1);
		assertTrue(spoken().contains("设置成功!"));
		// Picking row 1 is expected to store 1 as the timer setting.
		assertEquals(1, BookApplication.getInstance().getBookReadAutoSleepValue());

		tap(page);
		waitFor(sentence(3));
		// Moves the looper clock 5 minutes while reading is held at sentence 3, which is enough
		// for the chosen timer to run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		hold.set(null);
		// Asked twice 300 ms apart: reading gets one sentence further, to 4, and then says nothing
		// more.
		assertEquals(sentence(4), last());
		assertEquals(sentence(4), last());
		assertFalse(BookSpeaker.getInstance().isPlaying());
		// The reader is expected to write 0 to this system setting once reading stops.
		assertEquals(0, setting("DMBookPlaying"));
	}

	@Test
	public void readingPausesDuringACallAndGoesOnAfterIt() throws Exception {
		BookContentRead reader = open(ReaderSelectionTest.text(), sentence(3));
		tap(BookContentRead.getPageView());
		waitFor(sentence(3));
		// the phone as the reader sees it
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) reader.getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing phone pauses reading. With the hold released, sentence 3 is still the last
		// item said.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		hold.set(null);
		assertEquals(sentence(3), last());
		assertFalse(BookSpeaker.getInstance().isPlaying());
		// the companion phone app reports the call too: reading goes on when both report its end
		app.sendBroadcast(new Intent("com.elvator.mmqq.callstatechanged").putExtra("incall", true));
		// The phone going idle alone is not enough while the broadcast still reports a call, so
		// reading stays paused.
		shadowOf(Looper.getMainLooper()).idle();
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(sentence(3), last());
		assertFalse(BookSpeaker.getInstance().isPlaying());
		// The hold moves on to 5 before the broadcast ends the call, so reading can go on and stop
		// at a known sentence.
		hold.set(sentence(5));
		app.sendBroadcast(new Intent("com.elvator.mmqq.callstatechanged").putExtra("incall", false));
		waitFor(sentence(5));
		List<String> said = SpeakService.said();
		// Sentence 3 is expected twice, so reading starts again with the sentence the call cut
		// off.
		assertEquals("[第3句话在这里。, 第3句话在这里。, 第4句话在这里。, 第5句话在这里。]", said.subList(said.indexOf(sentence(3)), said.size()).toString());
	}

	@Test
	public void aLeftReaderNoLongerHearsCalls() throws Exception {
		open(ReaderSelectionTest.text(), null);
		// The first reader is left and destroyed, and a second one opened, so the first reader's
		// call listeners must be gone.
		opened.remove(0).pause().stop().destroy();
		BookContentRead reader = ReaderSelectionTest.open(opened, ReaderSelectionTest.text());
		// the sound device holds the first sentence read, wherever the book opened
		java.util.concurrent.atomic.AtomicBoolean held = new java.util.concurrent.atomic.AtomicBoolean(true);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			while (held.get() && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) SystemClock.sleep(5);
		});
		tap(BookContentRead.getPageView());
		// Waits up to about 2 s of real time for the first sentence, which the listener then
		// holds.
		for (int i = 0; i < 400 && SpeakService.said().isEmpty(); i++) Thread.sleep(5);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) reader.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent("com.elvator.mmqq.callstatechanged").putExtra("incall", true));
		shadowOf(Looper.getMainLooper()).idle();
		// Snapshot taken with the call reported both ways, before the hold is released.
		List<String> said = SpeakService.said();
		held.set(false);
		// the companion phone app still reports the call: reading stays paused
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		last();
		// Nothing new is said after the phone goes idle, because the broadcast still reports the
		// call.
		assertEquals(said, SpeakService.said());
		assertFalse(BookSpeaker.getInstance().isPlaying());
	}

	/** Presses a headset button: the system hands it to the reader's media session. */
	private static void button(BookContentRead reader, int code) throws Exception {
		// The media session is taken from the reader by reflection and fed a button intent, as the
		// system would deliver it.
		java.lang.reflect.Field f = BookContentRead.class.getDeclaredField("mediaSession");
		f.setAccessible(true);
		Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
		dispatch.setAccessible(true);
		// Each press is sent as a down event and then an up event.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
			dispatch.invoke(f.get(reader), new MediaSessionManager.RemoteUserInfo("com.android.bluetooth", 0, 1002), intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets a jump's progress dialog finish and reading go on after it. */
	private static void settle() throws Exception {
		// Expects a dialog to exist. Waits up to about 8 s for it to close, then moves the clock
		// 300 ms so reading can go on.
		for (int i = 0; i < 400 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void headsetButtonsToggleReadingAndMoveByChapters() throws Exception {
		StringBuilder text = new StringBuilder();
		for (String season : new String[] {"春", "夏", "秋"}) {
			text.append("第").append("春夏秋".indexOf(season) + 1).append("章 ").append(season).append("\n");
			// Three chapters, 春, 夏 and 秋, each a title line 第N章 followed by 20 lines.
			for (int i = 1; i <= 20; i++) text.append(season).append("第").append(i).append("句。\n");
		}
		// Holds reading at the 夏 chapter's title, so the test can wait for a jump to land there.
		BookContentRead reader = open(text.toString(), "第2章 夏");
		// the first press finds the chapters, the next moves to the next one and reads on there
		button(reader, 87);
		// 87 is Android's media-next key code.
		settle();
		button(reader, 87);
		settle();
		waitFor("第2章 夏");
		assertFalse(SpeakService.said().contains("春第1句。"));
		// 88 is media-previous, which goes back to 第1章 春. Playback is still held, so that title
		// stays the last item said.
		button(reader, 88);
		settle();
		waitFor("第1章 春");
		assertEquals("第1章 春", last());

		// 85 is play/pause. While reading it pauses, and announces page 1.
		button(reader, 85);
		assertTrue(last().startsWith("暂停,当前页为第1页"));
		assertFalse(BookSpeaker.getInstance().isPlaying());
		// the pause key while paused leaves it paused, the play key reads on
		button(reader, 127);
		// 127 is media-pause and 126 is media-play. Play is expected to read the 春 title again.
		assertFalse(BookSpeaker.getInstance().isPlaying());
		button(reader, 126);
		assertEquals("第1章 春", last());
		assertTrue(BookSpeaker.getInstance().isPlaying());
		button(reader, 127);
		assertFalse(BookSpeaker.getInstance().isPlaying());
	}

	@Test
	public void cardRemovalClosesTheReader() throws Exception {
		BookContentRead reader = ReaderSelectionTest.open(opened, ReaderSelectionTest.text());
		// A media eject broadcast for the external storage directory is expected to finish the
		// reader.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void backLeavesTheReaderWhereItWasRead() throws Exception {
		String text = ReaderSelectionTest.text();
		BookContentRead reader = open(text, sentence(20));
		tap(BookContentRead.getPageView());
		waitFor(sentence(20));
		// A left swipe leaves the reader, stops speech and saves where reading was.
		swipe(BookContentRead.getPageView(), -500, 0);
		assertTrue(reader.isFinishing());
		assertTrue(spoken().contains("返回"));
		assertFalse(BookSpeaker.getInstance().isActive());
		Cursor c = BookshelfDbHelper.getSharedDatabase(app).rawQuery("select readprocess,currentpagenumber from table_books", null);
		c.moveToFirst();
		// the sentence read begins with the line break before it
		assertEquals(text.substring(0, text.indexOf("\n" + sentence(20))).getBytes("UTF-8").length, c.getInt(0));
		// Sentence 20 is expected to be on page 2, which is saved as the current page.
		assertEquals(2, c.getInt(1));
		c.close();
	}
}
