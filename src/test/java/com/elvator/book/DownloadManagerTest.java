/*
 * Drives the download manager screen through its spoken list menus against a local
 * ReplacementServer. Download rows are inserted into DownloadTable's provider and novel-making
 * records into RecordProvider. Helpers poll the provider while idling the main looper, because
 * downloads end on other threads and their callbacks only run once the looper is idled. The tests
 * cover listing by state with sizes and percentages, and pausing, resuming, reading and deleting
 * rows and their files. They also cover bulk deletes that reach NovelmakeService, choosing the
 * default folder, and unpacking downloaded zip archives.
 */
package com.elvator.book;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.elvator.Gestures;
import com.elvator.book.download.DownloadTable;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.records.RecordProvider;
import com.elvator.stubs.ReplacementServer;
import com.elvator.stubs.SystemOptionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Downloads are compared with the files kept under this server's data directory, found by host
	 * and path.
	 */
	private final ReplacementServer server = new ReplacementServer();
	private final Application app = RuntimeEnvironment.getApplication();
	private File card;

	@Before
	public void setUp() throws Exception {
		server.start();
		Gestures.installSpeech();
		Gestures.installMediaStore();
		Gestures.noFileHelper();
		card = Gestures.storage();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** 下载管理 from the main menu. */
	private DownloadMainActivity open() throws Exception {
		BookList list = Gestures.launch();
		choose(list.mListView, "下载管理");
		return Gestures.<DownloadMainActivity>started(list).get();
	}

	/** Waits until the download row ends (status 200 or more) and answers its _data. */
	private String finished(Uri row) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try (Cursor c = app.getContentResolver().query(row, new String[] {"status", "_data"}, null, null, null)) {
				if (c.moveToFirst() && c.getInt(0) >= 200) return c.getString(1);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("download did not end");
	}

	private Uri downloadRow(String url) {
		try (Cursor c = app.getContentResolver().query(DownloadTable.CONTENT_URI, new String[] {"_id"}, "uri=?", new String[] {url}, null)) {
			c.moveToFirst();
			return Uri.withAppendedPath(DownloadTable.CONTENT_URI, c.getString(0));
		}
	}

	/** A row as the engine leaves it while it downloads. */
	private Uri running(String title, String url, long total, long done) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("uri", url);
		// _data is the download folder plus the URL's last segment, e.g. .../shanjian.txt for
		// .../books/shanjian.txt.
		v.put("_data", new File(downloadPath(), Uri.parse(url).getLastPathSegment()).getPath());
		v.put("status", DownloadTable.STATUS_RUNNING);
		// total and done set the shown percentage: 1000 of 4000 reads 25%, and 100 of 436 reads
		// 22%.
		v.put("total_bytes", total);
		v.put("current_bytes", done);
		v.put("lastmod", System.currentTimeMillis());
		v.put("notificationpackage", app.getPackageName());
		return app.getContentResolver().insert(DownloadTable.CONTENT_URI, v);
	}

	/** A novel as NovelmakeService keeps it, at chapter done of total. */
	private void novel(String title, int total, int done, int status, String destination) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		// bookitem is JSON with the chapter count and next chapter index; 2 of 8 chapters is
		// listed as 25% with 2 chapters done.
		v.put("bookitem", "{\"bookName\":\"" + title + "\",\"chapterTotalCount\":" + total + ",\"nextChapterIndex\":" + done + "}");
		v.put("bookitemclass", "com.elvator.newcrawler.CrawlNovelReader");
		app.getContentResolver().insert(RecordProvider.novelMakesUri, v);
		v.clear();
		// Status and destination go in through a second update matched on the title, once the
		// record exists.
		v.put("status", status);
		v.put("destination", destination);
		app.getContentResolver().update(RecordProvider.novelMakesUri, v, "title=?", new String[] {title});
	}

	private String downloadPath() {
		return com.elvator.book.download.BookDownloadQueue.getDownloadPath(app, app.getPackageName());
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the NovelmakeService commands that the app has started, as Android would. */
	private void runNovelmakeCommands() {
		Intent i;
		// Drains every started service intent; only NovelmakeService intents are run, each on a
		// fresh service with create then startCommand, and the rest are dropped.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null && NovelmakeService.class.getName().equals(i.getComponent().getClassName())) {
				Robolectric.buildService(NovelmakeService.class, i).create().startCommand(0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(Uri uri, String where, String... args) {
		try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}

	@Test
	public void listsDownloadsByStateAndSaysWhenNoneAreThere() throws Exception {
		DownloadMainActivity d = open();
		// With no rows at all, each state's list is empty and only its "none" message is spoken.
		for (String filter : new String[] {"已下载任务", "正在下载任务", "下载失败任务"}) choose(d.mListView, filter);
		assertTrue(spoken().containsAll(Arrays.asList("没有已下载任务", "没有正在下载任务", "没有下载失败任务")));

		BookStoreListActivity.addBookToDownloads(app, "http://download.example/books/dengta.txt", "灯塔", "dengta.txt", null);
		// This second book ends in failure, as the failed list shows below.
		BookStoreListActivity.addBookToDownloads(app, "http://download.example/books/wuci.txt", "无此书", "wuci.txt", null);
		finished(downloadRow("http://download.example/books/dengta.txt"));
		finished(downloadRow("http://download.example/books/wuci.txt"));
		Uri hill = running("山间", "http://download.example/books/shanjian.txt", 4000, 1000);
		// Status 193 lists the novel as paused among the running tasks; 200 with a destination
		// lists it as downloaded.
		novel("江上", 8, 2, 193, null);
		novel("雪夜", 3, 3, 200, downloadPath() + "/示例站/雪夜.txt");

		choose(d.mListView, "已下载任务");
		List<String> rows = rows(d.mListView);
		assertEquals(2, rows.size());
		// Rows read title--size, then state and percent; the finished file is 436 B, and trailing
		// text such as the time is not checked.
		assertTrue(rows.get(0), rows.get(0).startsWith("灯塔--436 B,下载完成   100%   "));
		// Novel rows carry no size and use single spaces.
		assertEquals("雪夜,下载完成 100%", rows.get(1));
		// A downward swipe speaks the current row in full, with file size and download time.
		Gestures.swipe(d.mListView, 0, 500);
		String said = spoken().get(spoken().size() - 1);
		assertTrue(said, said.startsWith("灯塔,文件大小:436 B,下载完成,下载时间:"));

		// A left swipe goes back to the three state filters.
		Gestures.swipe(d.mListView, -500, 0);
		choose(d.mListView, "正在下载任务");
		rows = rows(d.mListView);
		assertTrue(rows.get(0), rows.get(0).startsWith("山间--4.00 kB,正在下载   25%   "));
		assertEquals("江上,暂停 25% (已下载2章)", rows.get(1));
		// the running list follows the engine's progress
		ContentValues v = new ContentValues();
		v.put("current_bytes", 2000);
		app.getContentResolver().update(hill, v, null, null);
		// The list follows the provider: after idling, 2000 of 4000 shows 50% without the list
		// being reopened.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rows(d.mListView).get(0).startsWith("山间--4.00 kB,正在下载   50%   "));

		Gestures.swipe(d.mListView, -500, 0);
		choose(d.mListView, "下载失败任务");
		rows = rows(d.mListView);
		assertEquals(1, rows.size());
		// A failed row has nothing after the dashes and shows 0%.
		assertTrue(rows.get(0), rows.get(0).startsWith("无此书--,下载失败   0%   "));
	}

	@Test
	public void pausesResumesReadsAndDeletesADownloadAfterConfirmation() throws Exception {
		Uri lamp = running("灯塔", "http://download.example/books/dengta.txt", 436, 100);
		// A finished zip holding an image and a text, listed at 2048 bytes, which shows as 2.05 kB
		// (2048 / 1000 to two places).
		File zip = new File(downloadPath(), "shanjian.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("封面.jpg"));
			z.write(new byte[] {1, 2, 3});
			z.putNextEntry(new ZipEntry("山间.txt"));
			z.write("山间有泉，泉边有屋。".getBytes(StandardCharsets.UTF_8));
		}
		ContentValues v = new ContentValues();
		v.put("title", "山间");
		v.put("_data", zip.getPath());
		v.put("status", DownloadTable.STATUS_SUCCESS);
		v.put("total_bytes", 2048);
		v.put("current_bytes", 2048);
		v.put("lastmod", 1L);
		v.put("notificationpackage", app.getPackageName());
		Uri hill = app.getContentResolver().insert(DownloadTable.CONTENT_URI, v);

		DownloadMainActivity d = open();
		choose(d.mListView, "正在下载任务");
		choose(d.mListView, "灯塔--436 B");
		// A running row offers pause, delete, and delete of every running task.
		assertEquals(Arrays.asList("暂停下载", "删除任务", "删除所有正在下载任务"), rows(d.mListView));
		choose(d.mListView, "暂停下载");
		assertTrue(spoken().contains("您确定要暂停下载任务吗？，右划确定,左划取消"));
		Gestures.confirm();
		// Paused at 100 of 436 bytes, the row shows 22%: 22.9 is cut down, not rounded.
		assertTrue(rows(d.mListView).get(0).startsWith("灯塔--436 B,已暂停   22%"));
		choose(d.mListView, "灯塔--436 B");
		choose(d.mListView, "继续下载");
		// Resuming fetches the rest, and the finished file must match the server's copy.
		File lampFile = new File(finished(lamp));
		assertEquals(read(new File(server.getDataDir(), "download.example/books/dengta.txt")), read(lampFile));

		choose(d.mListView, "已下载任务");
		choose(d.mListView, "山间--2.05 kB");
		choose(d.mListView, "阅读");
		Intent reader = null;
		// Reading a zip unpacks it first, so the test polls up to 100 times, 50 ms apart, for the
		// reader's intent.
		for (int i = 0; i < 100 && reader == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			reader = shadowOf(d).getNextStartedActivity();
		}
		File text = new File(downloadPath(), "山间.txt");
		// Only the text entry is taken out, beside the zip, and its path is what the reader gets.
		assertEquals(text.getPath(), reader.getStringExtra("BookPathName"));
		assertEquals("山间有泉，泉边有屋。", read(text));
		assertFalse(new File(downloadPath(), "封面.jpg").exists());

		// the media scanner's row of the file goes with it
		v.clear();
		v.put("_data", lampFile.getPath());
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		Gestures.swipe(d.mListView, -500, 0);
		choose(d.mListView, "灯塔--436 B");
		choose(d.mListView, "删除任务和文件");
		Gestures.confirm();
		assertTrue(spoken().contains("删除成功"));
		assertFalse(lampFile.exists());
		// The download row, its file and the media-store row are all gone.
		assertEquals(0, count(lamp, null));
		assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", lampFile.getPath()));

		choose(d.mListView, "山间--2.05 kB");
		choose(d.mListView, "删除任务");
		Gestures.confirm();
		assertEquals(0, count(hill, null));
		assertTrue(zip.exists());
		// nothing left: back at the top level
		assertEquals(Arrays.asList("已下载任务", "正在下载任务", "下载失败任务", "下载设置"), rows(d.mListView));
	}

	@Test
	public void deletesAllDownloadsOfAStateWithTheirFilesThroughTheFileHelper() throws Exception {
		// With the file helper installed, the last check expects file deletions to show up in
		// SystemOptionService's record.
		Gestures.installFileHelper();
		BookStoreListActivity.addBookToDownloads(app, "http://download.example/books/dengta.txt", "灯塔", "dengta.txt", null);
		BookStoreListActivity.addBookToDownloads(app, "http://download.example/books/wuci.txt", "无此书", "wuci.txt", null);
		File lamp = new File(finished(downloadRow("http://download.example/books/dengta.txt")));
		finished(downloadRow("http://download.example/books/wuci.txt"));
		running("山间", "http://download.example/books/shanjian.txt", 4000, 1000);
		File river = write(new File(downloadPath(), "示例站/江上.txt"), "第一章");
		File snow = write(new File(downloadPath(), "示例站/雪夜.txt"), "第一章");
		novel("江上", 8, 2, 193, river.getPath());
		novel("雪夜", 3, 3, 200, snow.getPath());

		DownloadMainActivity d = open();
		choose(d.mListView, "下载失败任务");
		choose(d.mListView, "无此书--");
		choose(d.mListView, "删除所有下载失败任务");
		Gestures.confirm();
		// Only failed rows (status 400 or more) go; the finished and the running download remain.
		assertEquals(0, count(DownloadTable.CONTENT_URI, "status>=400"));
		assertEquals(2, count(DownloadTable.CONTENT_URI, null));

		choose(d.mListView, "正在下载任务");
		choose(d.mListView, "山间--4.00 kB");
		choose(d.mListView, "删除所有正在下载任务");
		Gestures.confirm();
		// Deleting running tasks sends commands to NovelmakeService, which must run before the
		// novel records and the unfinished novel's file are gone.
		runNovelmakeCommands();
		assertEquals(0, count(DownloadTable.CONTENT_URI, "status<200"));
		assertEquals(0, count(RecordProvider.novelMakesUri, "status<>200"));
		assertFalse(river.exists());

		choose(d.mListView, "已下载任务");
		choose(d.mListView, "灯塔--436 B");
		choose(d.mListView, "删除所有下载成功任务和文件");
		Gestures.confirm();
		runNovelmakeCommands();
		// This bulk delete clears the remaining download and novel rows and both files.
		assertEquals(0, count(DownloadTable.CONTENT_URI, null));
		assertEquals(0, count(RecordProvider.novelMakesUri, null));
		assertFalse(lamp.exists());
		assertFalse(snow.exists());
		// The finished download's file was removed through the file helper, which records a delete
		// line for its path.
		assertTrue(SystemOptionService.done().contains("删除 " + lamp.getPath()));
	}

	@Test
	public void choosesTheDefaultFolderAndRefusesOneTheAppCannotWrite() throws Exception {
		File books = new File(card, "书籍");
		books.mkdirs();
		// 只读 links to /proc/self, where the app cannot write, so choosing it must fail.
		Files.createSymbolicLink(new File(card, "只读").toPath(), new File("/proc/self").toPath());
		DownloadMainActivity d = open();
		choose(d.mListView, "下载设置");
		assertEquals(Arrays.asList("设置默认下载路径," + new File(card, "无障碍读书下载").getPath()), rows(d.mListView));

		// Each round walks the path explorer from the card into the folder and sets it as the
		// default.
		for (String folder : new String[] {"书籍", "只读"}) {
			choose(d.mListView, "设置默认下载路径");
			DownloadPathExplorer explorer = Gestures.<DownloadPathExplorer>started(d).get();
			choose(explorer.mListView, "存储卡1");
			choose(explorer.mListView, "打开");
			choose(explorer.mListView, folder);
			choose(explorer.mListView, "设为默认下载目录");
			assertTrue(explorer.isFinishing());
			// Robolectric delivers no result by itself, so the explorer's result code and intent
			// are handed back to the manager by hand.
			shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent,
					shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		}
		assertTrue(spoken().contains("设置成功"));
		assertTrue(spoken().contains("设置失败,您的手机不允许点明读书写外置存储卡,请使用内置存储卡下载!"));
		// Only the writable folder is kept; the preference key is the package name.
		assertEquals(books.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString(app.getPackageName(), null));
		assertEquals(Arrays.asList("设置默认下载路径," + books.getPath()), rows(d.mListView));
	}

	@Test
	public void unpacksADownloadedArchiveBesideItAndPointsTheRowAtItsText() throws Exception {
		String url = "http://download.example/books/shanjian.zip";
		BookStoreListActivity.addBookToDownloads(app, url, "山间", "shanjian.zip", null);
		Uri row = downloadRow(url);
		finished(row);
		String data = null;
		// Unpacking follows the download's end, so the row's _data is polled until it no longer
		// names the zip.
		for (int i = 0; i < 100 && (data == null || data.endsWith(".zip")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			try (Cursor c = app.getContentResolver().query(row, new String[] {"_data"}, null, null, null)) {
				c.moveToFirst();
				data = c.getString(0);
			}
		}
		File text = new File(downloadPath(), "shanjian.txt");
		// The row now points at the text taken out beside the archive, which matches the server's
		// shanjian.txt, and the zip itself is removed.
		assertEquals(text.getPath(), data);
		assertEquals(read(new File(server.getDataDir(), "download.example/books/shanjian.txt")), read(text));
		assertFalse(new File(downloadPath(), "shanjian.zip").exists());
		boolean scanned = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// A media-scanner broadcast must have been sent for the new text file.
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && Uri.fromFile(text).equals(sent.getData());
		}
		assertTrue(scanned);

		// an entry whose name climbs out of the archive's folder is not written
		File zip = new File(downloadPath(), "卷/guard.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("../逃出.txt"));
			z.write("外".getBytes(StandardCharsets.UTF_8));
			z.putNextEntry(new ZipEntry("正文.txt"));
			z.write("内".getBytes(StandardCharsets.UTF_8));
		}
		ContentValues v = new ContentValues();
		v.put("_data", zip.getPath());
		v.put("status", DownloadTable.STATUS_SUCCESS);
		v.put("notificationpackage", app.getPackageName());
		row = app.getContentResolver().insert(DownloadTable.CONTENT_URI, v);
		// Broadcasting ACTION_DOWNLOAD_COMPLETE with the new row's id starts unpacking this
		// archive; the loop then waits up to five seconds for the zip to be removed.
		app.sendBroadcast(new Intent(DownloadTable.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra(DownloadTable.EXTRA_DOWNLOAD_ID, Long.parseLong(row.getLastPathSegment())));
		for (int i = 0; i < 100 && zip.exists(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The other entry is taken out into 卷 and the row points at it; ../逃出.txt, which would
		// land one folder up in the download folder, is not written.
		assertEquals(new File(zip.getParent(), "正文.txt").getPath(), finished(row));
		assertFalse(new File(downloadPath(), "逃出.txt").exists());
	}
}
