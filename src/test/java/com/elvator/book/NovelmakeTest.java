/*
 * Drives the book store screens to start a 制作下载 of 山城晚灯, then checks the text file that
 * NovelmakeService writes and the download list's rows as the chapters come in. A
 * ReplacementServer serves the site, and a test's own host handler can hold the request for the
 * second chapter on the gate latch, which stops the download part way through. Service commands
 * that the app queues are not run by Robolectric on their own. deliver() hands them to a service
 * controller, so each step that sends one (the first make, a pause, a resume, a fired alarm) is
 * followed by deliver(). Progress is read from the title's RecordProvider row, and the result from
 * the file in the download folder.
 */
package com.elvator.book;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.elvator.Gestures;
import com.elvator.book.download.BookDownloadQueue;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.ListItem;
import com.elvator.stubs.NovelSite;
import com.elvator.stubs.ReplacementServer;
import com.elvator.stubs.SystemOptionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** 制作下载 of a crawled novel in the online store, built by NovelmakeService chapter after chapter. */
@RunWith(RobolectricTestRunner.class)
public class NovelmakeTest {
	/**
	 * Started before each test and stopped after it; every test adds its site host to this server,
	 * either directly or through the store flow.
	 */
	private final ReplacementServer server = new ReplacementServer();
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NovelmakeService> service;
	/**
	 * Counts the commands delivered, so each startCommand gets a new, increasing start id, as it
	 * would on a device.
	 */
	private int startId;
	private final CountDownLatch gate = new CountDownLatch(1);

	/**
	 * Installs the speech, media store and storage helpers from Gestures with no file helper, so
	 * the tests that write through the helper install it themselves after this.
	 */
	@Before
	public void setUp() throws Exception {
		server.start();
		Gestures.installSpeech();
		Gestures.installMediaStore();
		Gestures.noFileHelper();
		Gestures.storage();
	}

	@After
	public void stopServer() {
		gate.countDown();
		server.stop();
	}

	/**
	 * Checks the condition before each round, for at most 200 rounds. Each round moves the main
	 * looper's clock 50 ms and sleeps 50 ms of real time, so the wait lasts about 10 s at most.
	 * The final assert makes a condition that is never met fail here instead of later.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns an empty list while the store has no current level, so size checks made before the
	 * first page loads read 0 rather than failing.
	 */
	private static List<String> items(BookStoreListActivity store) {
		List<String> list = new ArrayList<>();
		if (store.getCurrentLevel() != null) {
			for (ListItem item : store.getCurrentLevel().getCurrentPage().getListModel()) list.add(item.itemText());
		}
		return list;
	}

	/** Moves to row index of a freshly shown list (the first swipe reads row 0) and taps it. */
	private static void open(BookStoreListActivity store, int index) {
		// One swipe more than the index. For index 2 this gives three swipes, for rows 0, 1 and 2,
		// and the tap then opens row 2.
		for (int i = 0; i <= index; i++) Gestures.swipe(store.mListView, 0, 300);
		Gestures.tap(store.mListView);
	}

	/** Delivers the commands that the app has sent to NovelmakeService, as Android does to the running service. */
	private void deliver() {
		// Drains every queued start, not just one, because a single action can queue more than one
		// command.
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Starts aimed at any other component are dropped from the queue unhandled.
			if (i.getComponent() == null || !NovelmakeService.class.getName().equals(i.getComponent().getClassName())) continue;
			// A service that stopped itself is destroyed and forgotten, so the next command
			// creates a new instance, as Android starts a stopped service again.
			if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
			if (service == null) service = Robolectric.buildService(NovelmakeService.class, i).create();
			// withIntent makes the service see this command's intent rather than the one it was
			// built with.
			service.withIntent(i).startCommand(0, ++startId);
		}
	}

	private int status() {
		// Reads the integer in column index 4 of the first row whose title matches. It gives -1
		// while no row exists, so waits such as status() == 200 simply keep polling before the
		// record is made.
		try (Cursor c = app.getContentResolver().query(RecordProvider.novelMakesUri, null, "title=?", new String[] {"山城晚灯"}, null)) {
			return c.moveToFirst() ? c.getInt(4) : -1;
		}
	}

	/** 网络书城 → 青竹书苑 → 都市 → 山城晚灯 → 制作下载, confirmed. */
	private void makeNovel() throws Exception {
		// Any plain activity serves as the caller that launches the store, and the store is then
		// built from the intent that this call started.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Written before launch so the store opens as not the first time.
		PreferenceManager.getDefaultSharedPreferences(caller).edit().putBoolean("BookStoreListActivity_firsttime", false).commit();
		BookStoreListActivity.launchWithNotice(caller);
		BookStoreListActivity store = Robolectric.buildActivity(BookStoreListActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		// The top level is expected to list 4 entries. Opening index 2 and then index 1 goes two
		// levels down, to a list holding the single book.
		waitFor(() -> items(store).size() == 4);
		open(store, 2);
		open(store, 1);
		waitFor(() -> items(store).size() == 1);
		open(store, 0);
		waitFor(() -> items(store).contains("制作下载"));
		// The menu row's position is looked up by its text, so changing the menu order does not
		// break the step.
		open(store, items(store).indexOf("制作下载"));
		Gestures.confirm();
		// The loading prompt and a dialog show that the confirmed make has begun.
		waitFor(() -> spoken().contains("正在加载章节信息") && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		// Polls for up to about 5 s for the app to queue the service start, because deliver()
		// returns at once on an empty queue.
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		deliver();
	}

	private static String read(File f) throws Exception {
		// Gives an empty string for a missing file, so a snapshot taken before the first chapter
		// is written compares without throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private File book() {
		// The file sits in a folder named for the site (青竹书苑) under the download path, and is
		// named for the title with .txt.
		return new File(BookDownloadQueue.getDownloadPath(app, app.getPackageName()), "青竹书苑/山城晚灯.txt");
	}

	/** The file holds each chapter once, in order: three newlines, the title, two newlines, the text. */
	private void assertWholeBook() throws Exception {
		// The exact match also catches a chapter written twice, for instance a late second chapter
		// that arrives after a pause and again on resume.
		assertEquals("\n\n\n第一章 书店\n\n巷子尽头的书店，天黑才亮灯。\n\n店主是个不爱说话的老人。\n"
				+ "\n\n\n第二章 常客\n\n每晚九点，总有一个女孩来读同一本书。\n"
				+ "\n\n\n第三章 打烊\n\n那天女孩没来，老人第一次提早打了烊。\n", read(book()));
	}

	/**
	 * Three chapters, with the second held: 1 of 3 done shows as 33% with 1 chapter in the row.
	 */
	@Test
	public void buildsTheNovelFileChapterByChapterAndAPauseHolds() throws Exception {
		NovelSite site = new NovelSite(server, "site1.example");
		server.addHost("site1.example", ex -> {
			// the second chapter waits until let, so that the download is paused while it loads
			if (ex.getRequestURI().getPath().equals("/book/4/2.html")) {
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
			}
			site.handle(ex);
		});
		makeNovel();
		DownloadMainActivity d = Robolectric.buildActivity(DownloadMainActivity.class).setup().get();
		// choose picks rows of the download screen by their text: first the running tasks, then
		// the book, then its action.
		choose(d.mListView, "正在下载任务");
		waitFor(() -> rows(d.mListView).contains("山城晚灯,正在下载 33% (已下载1章)"));
		choose(d.mListView, "山城晚灯");
		choose(d.mListView, "暂停下载");
		Gestures.confirm();
		deliver();
		// A snapshot of the file as it stands at the pause, which holds only the first chapter.
		String firstChapter = read(book());
		// Lets the held second-chapter request finish after the pause. The next asserts expect its
		// text not to reach the file.
		gate.countDown();
		// About 1 s of real time and looper idling, for a late chapter to arrive if it were going
		// to be written.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the pause the row's status is expected to be 193, and 200 once the book is
		// complete.
		assertEquals(193, status());
		assertEquals(firstChapter, read(book()));
		assertEquals(Arrays.asList("山城晚灯,暂停 33% (已下载1章)"), rows(d.mListView));

		choose(d.mListView, "山城晚灯");
		choose(d.mListView, "继续下载");
		// The resume is a command, so it must be delivered before the status can reach 200.
		deliver();
		waitFor(() -> status() == 200);
		assertWholeBook();
		assertTrue(spoken().contains("山城晚灯下载完成！"));
		choose(d.mListView, "已下载任务");
		// The finished task moves to the 已下载任务 list at 100%.
		assertEquals(Arrays.asList("山城晚灯,下载完成 100%"), rows(d.mListView));
	}

	/**
	 * Three chapters should give exactly three helper writes, each to the book's own path.
	 */
	@Test
	public void writesThroughTheFileHelperWhenItIsInstalled() throws Exception {
		Gestures.installFileHelper();
		makeNovel();
		waitFor(() -> status() == 200);
		assertWholeBook();
		assertEquals(Collections.nCopies(3, "写入 " + book().getPath()), SystemOptionService.done());
	}

	/**
	 * Feeds the site a copy of its data in which the title has a slash. The file is still expected
	 * at 青竹书苑/山城晚灯.txt, so the slash does not make a subfolder.
	 */
	@Test
	public void aTitleWithASlashStaysInTheSiteFolder() throws Exception {
		Path data = Files.createTempDirectory("data");
		Files.createDirectories(data.resolve("site1.example"));
		for (String name : new String[] {"site.json", "books.json"}) {
			// Replaces the title in both data files, so the book list and the site entry agree on
			// it.
			String text = read(new File("stubs/data/site1.example", name)).replace("山城晚灯", "山城/晚灯");
			Files.write(data.resolve("site1.example").resolve(name), text.getBytes(StandardCharsets.UTF_8));
		}
		// The NovelSite is built on a separate ReplacementServer rooted at the temp folder, so
		// only this site's data changes.
		server.addHost("site1.example", new NovelSite(new ReplacementServer(data.toFile()), "site1.example"));
		makeNovel();
		waitFor(() -> spoken().contains("山城/晚灯下载完成！"));
		assertWholeBook();
	}

	/**
	 * The second chapter is made to fail while writing is impossible, and must be written once
	 * storage comes back, without losing the first chapter.
	 */
	@Test
	public void aChapterThatFailsWhileTheCardIsOutIsWrittenWhenItIsBack() throws Exception {
		NovelSite site = new NovelSite(server, "site1.example");
		AtomicBoolean asked = new AtomicBoolean();
		server.addHost("site1.example", ex -> {
			// the second chapter waits until let, so that the card is taken out meanwhile
			if (ex.getRequestURI().getPath().equals("/book/4/2.html")) {
				asked.set(true);
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
			}
			site.handle(ex);
		});
		makeNovel();
		// Waits until the second chapter has been requested. The handler is then blocked, so the
		// storage can be changed before that chapter comes back.
		waitFor(asked::get);
		// the card is out: no volume, and the book file cannot be written
		shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
		// The first chapter is moved aside and a directory takes the file's place, so opening the
		// book path as a file fails.
		File first = new File(book().getPath() + ".saved");
		Files.move(book().toPath(), first.toPath());
		assertTrue(book().mkdir());
		gate.countDown();
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// A scheduled alarm is the sign that the failed chapter was set to be retried later.
		waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		// the card is back with the file as it was; the wakeup alarm goes off
		assertTrue(book().delete());
		// The saved file is put back unchanged, and Gestures.storage() lists a volume again.
		Files.move(first.toPath(), book().toPath());
		Gestures.storage();
		// Firing the alarm and idling lets the app queue its command, which deliver() then runs.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		deliver();
		waitFor(() -> status() == 200);
		assertWholeBook();
	}

	/**
	 * The file helper fails the second chapter's write, and the chapter is expected to be written
	 * when the user resumes from the download screen.
	 */
	@Test
	public void aChapterTheFileHelperFailsToWriteIsWrittenOnResume() throws Exception {
		Gestures.installFileHelper();
		// The binder for this action is wrapped, and the wrapper is what bindService returns for
		// an intent with that action and package.
		String action = SystemOptionService.ACTIONS[2];
		Binder helper = SystemOptionService.forAction(action);
		AtomicInteger writes = new AtomicInteger();
		// the helper dies on its second write (the second chapter)
		Binder failing = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Only transactions with this code are counted, so other calls pass straight
				// through and do not move the count. Call 2 throws instead of reaching the helper.
				if (code == IBinder.FIRST_CALL_TRANSACTION + 1 && writes.incrementAndGet() == 2) throw new DeadObjectException();
				return helper.transact(code, data, reply, flags);
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(SystemOptionService.PACKAGE),
				new ComponentName(SystemOptionService.PACKAGE, action), failing);
		makeNovel();
		// After the failed write the status is expected to be 193, as after a pause, and not 200.
		waitFor(() -> status() == 193);
		DownloadMainActivity d = Robolectric.buildActivity(DownloadMainActivity.class).setup().get();
		choose(d.mListView, "正在下载任务");
		choose(d.mListView, "山城晚灯");
		choose(d.mListView, "继续下载");
		deliver();
		waitFor(() -> status() == 200);
		assertWholeBook();
	}
}
