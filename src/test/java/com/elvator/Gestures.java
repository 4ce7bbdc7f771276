package com.elvator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elvator.book.BookSpeaker;
import com.elvator.common.TipManager;
import com.elvator.common.view.ListItemModel;
import com.elvator.stubs.SpeakService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the tests do as the user: one-finger swipes and taps on a view; what they hear: the TextToSpeech record and the speech stand-in's. */
public class Gestures {
	public static void swipe(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = 300, y = 400;
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		send(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		send(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		send(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
		send(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	public static void longPress(View view) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		send(view, MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 300, 400, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			send(view, MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 300, 400, 0));
			send(view, MotionEvent.obtain(t + i * 100, t + i * 100 + 50, MotionEvent.ACTION_UP, 300, 400, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves a gesture list's current row to the top (swipes up), then down to row, and taps it. */
	public static void pick(ListView list, int row) {
		for (int i = 0; i < list.getCount(); i++) swipe(list, 0, -300);
		for (int i = 0; i < row; i++) swipe(list, 0, 300);
		tap(list);
	}

	private static void send(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A slow one-finger drag (no swipe): the view sees a move to the start point, then one of dx, dy. */
	public static void drag(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
		send(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 400, 0));
		send(view, MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 300 + dx, 400 + dy, 0));
		send(view, MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 300 + dx, 400 + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts drawn on a canvas since the last call, one a drawText; red ones (a reader's cursor) in 【】. */
	public static List<String> drawn(android.graphics.Canvas canvas) {
		org.robolectric.shadows.ShadowCanvas c = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			org.robolectric.shadows.ShadowCanvas.TextHistoryEvent e = c.getDrawnTextEvent(i);
			if (!e.text.isEmpty()) texts.add(e.paint.getColor() == 0xffff0000 ? "【" + e.text + "】" : e.text);
		}
		c.resetCanvasHistory();
		return texts;
	}

	/** Sets up the activity that caller started last, as Android starts it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> org.robolectric.android.controller.ActivityController<T> started(Activity caller) throws ClassNotFoundException {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	public static List<String> spoken() {
		shadowOf(Looper.getMainLooper()).idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		List<String> list = new ArrayList<>(tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList());
		if (speechApp == RuntimeEnvironment.getApplication()) list.addAll(SpeakService.said());
		return list;
	}

	private static Application speechApp;

	/** The host's part: installs the companion speech app and hands the stand-in to bindService, as in a fresh process. */
	public static void installSpeech() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = SpeakService.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(TipManager.createSpeakIntent(),
				new ComponentName(SpeakService.PACKAGE, SpeakService.ACTION), new SpeakService());
		// Robolectric keeps the app's static fields from the last test; a new process has none
		BookSpeaker.service = null;
		BookSpeaker.speakFlag = false;
		com.elvator.book.BookshelfDbHelper.closeDatabase();
		speechApp = app;
	}

	/** What a list shows, one "title" or "title,description" a row. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			ListItemModel row = (ListItemModel) list.getItemAtPosition(i);
			CharSequence desc = row.getCommonDescription();
			rows.add(row.getTransFormedCommonTitle() + (desc == null || desc.length() == 0 ? "" : "," + desc));
		}
		return rows;
	}

	/** Swipes the list's current row to the first row whose title is title (from the top) and taps it. */
	public static void choose(ListView list, String title) {
		int i = 0;
		while (!title.equals(((ListItemModel) list.getItemAtPosition(i)).getTransFormedCommonTitle().toString())) i++;
		for (int k = 0; k < list.getCount(); k++) swipe(list, 0, -500);
		for (int k = 0; k < i; k++) swipe(list, 0, 500);
		tap(list);
	}

	/** Hands what callee (started by caller for a result) set when it finished back to caller, as Android does. */
	public static void returned(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the input dialog on screen and confirms it with a swipe right. */
	public static void input(String text) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.view.ViewGroup layout = (android.view.ViewGroup) d.getWindow().getDecorView().findViewById(android.R.id.content);
		layout = (android.view.ViewGroup) layout.getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof android.widget.EditText) ((android.widget.EditText) layout.getChildAt(i)).setText(text);
		swipe(layout, 500, 0);
	}

	/** Confirms the question dialog on screen with a swipe right. */
	public static void confirm() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		swipe(((android.view.ViewGroup) d.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0), 500, 0);
	}

	/** The host's part: installs the companion file helper and hands its stand-in to bindService for each of its actions. */
	public static void installFileHelper() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = com.elvator.stubs.SystemOptionService.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		for (String action : com.elvator.stubs.SystemOptionService.ACTIONS) {
			ComponentName c = new ComponentName(info.packageName, action);
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(c);
			shadowOf(app.getPackageManager()).addIntentFilterForService(c, new android.content.IntentFilter(action));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(info.packageName), c,
					com.elvator.stubs.SystemOptionService.forAction(action));
		}
	}

	/** As in a fresh process, NovelmakeService has no file helper bound (Robolectric keeps static fields from the last test). */
	public static void noFileHelper() throws Exception {
		for (String name : new String[] {"downloadService", "forDownloadService"}) {
			java.lang.reflect.Field f = com.elvator.book.novelmake.NovelmakeService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** The host's part: the system's media provider (MediaStore). */
	public static void installMediaStore() {
		Robolectric.setupContentProvider(com.elvator.stubs.MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
	}

	/** The host's part: a mounted storage card at the external storage folder; returns that folder. */
	public static java.io.File storage() {
		java.io.File dir = android.os.Environment.getExternalStorageDirectory();
		dir.mkdirs();
		android.os.storage.StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(android.os.storage.StorageManager.class);
		shadowOf(sm).addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("card", dir, "存储卡",
				android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED).build());
		return dir;
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as the launcher does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Idles the main looper until done holds (background threads do the work), at most 10 s; then asserts it. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(50);
		}
		org.junit.Assert.assertTrue(done.getAsBoolean());
	}

	/** Presses a key (down, then up) on an activity. */
	public static void press(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
	}

	/** The chapter an online novel reader wrote last for the reader (files/smbook.txt), "" before any. */
	public static String chapterFile() {
		try {
			return new String(java.nio.file.Files.readAllBytes(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "smbook.txt").toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** The host's part: the app's package carries a signing certificate (any X.509 one will do: the first of the JDK's trusted ones). */
	public static void signApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
		try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
			ks.load(in, null);
		}
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new android.content.pm.Signature[] {new android.content.pm.Signature(ks.getCertificate(ks.aliases().nextElement()).getEncoded())};
	}
}
