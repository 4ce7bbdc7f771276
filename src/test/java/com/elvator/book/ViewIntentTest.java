/*
 * Tests how the reader opens documents that another app hands over with ACTION_VIEW and
 * text/plain. view() resolves the intent through the package manager, so the manifest's filters
 * choose the target, then builds and sets up that exact activity. The first test opens a file uri
 * and a MediaStore content uri whose _data column names a file on the card. It checks each first
 * page, one page announcement per book, and one shelf row per book named after its file. The other
 * two tests use content uris with no file path behind them. One is served by the Sender provider
 * from a private cache folder, the other by a stream that reports no length. Both expect a copy
 * under 晨光读书下载 on the card.
 */
package com.elvator.book;

import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.elvator.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;

@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {
	/** Another app hands the document over: ACTION_VIEW, resolved by the manifest's filters. */
	static void view(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain");
		// resolveActivity answers null when no filter matches, so a missing filter fails the test
		// here with an exception.
		android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		// Setting the resolved class name makes the intent explicit, so Robolectric builds exactly
		// the activity the filters chose.
		Robolectric.buildActivity(BookContentRead.class, intent.setClassName(info.packageName, info.name)).setup();
	}

	@Test
	public void opensAFileUriAndAMediaContentUri() throws Exception {
		Gestures.installSpeech();
		Gestures.installMediaStore();
		File card = Gestures.storage();
		File a = BookshelfTest.lines(new File(card, "下载/山居.txt"), "山中有雨");
		File b = BookshelfTest.lines(new File(card, "书库/水边.txt"), "水边有花");
		view(Uri.fromFile(a));
		// The page text shows that the helper writes numbered lines, starting with 第0行 and the
		// given sentence.
		assertTrue(BookshelfTest.page(), BookshelfTest.page().startsWith("第0行，山中有雨。"));
		ContentValues v = new ContentValues();
		v.put("_data", b.getAbsolutePath());
		// insert answers the uri of the new MediaStore row, which is what the reader receives
		// instead of a file path.
		view(RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v));
		assertTrue(BookshelfTest.page(), BookshelfTest.page().startsWith("第0行，水边有花。"));
		// Exactly two page-one announcements: one for each opened book.
		assertEquals(2, spoken().stream().filter(t -> t.startsWith("阅读界面，第1页,")).count());
		// Each book gets its own set, named after the file without .txt, listed in insertion
		// order.
		assertEquals("[山居|" + a + ", 水边|" + b + "]",
				BookshelfTest.query("select setname, bookpath from table_bookset s join table_books b on b.setid = s._id order by s._id").toString());
	}

	/** The other app: serves its own files from a folder the reader does not know. */
	public static class Sender extends ContentProvider {
		/**
		 * Static so the test can set the folder before Robolectric creates the provider instance.
		 */
		static File dir;
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public boolean onCreate() { return true; }
		/**
		 * Only openFile and getType matter to the reader here; the remaining members return empty
		 * answers.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return "text/plain"; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void copiesABookSharedByAnotherAppsProviderAndOpensIt() throws Exception {
		Gestures.installSpeech();
		Sender.dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sender/shared");
		BookshelfTest.lines(new File(Sender.dir, "晚风.txt"), "晚风吹动了窗前的风铃");
		// The authority must equal the uri's host below for the resolver to route the open to
		// Sender.
		Robolectric.setupContentProvider(Sender.class, "com.example.sender.files");
		view(Uri.parse("content://com.example.sender.files/shared/晚风.txt"));
		// view returns before the copy and the first page are ready, hence the wait.
		Gestures.waitFor(() -> BookshelfTest.page().startsWith("第0行，晚风吹动了窗前的风铃。"));
		assertTrue(new File(Gestures.storage(), "晨光读书下载/晚风.txt").exists());
	}

	@Test
	public void reopensASharedBookWhoseStreamTellsNoLength() throws Exception {
		Gestures.installSpeech();
		byte[] book = java.nio.file.Files.readAllBytes(BookshelfTest.lines(new File(RuntimeEnvironment.getApplication().getCacheDir(), "晚风.txt"), "晚风吹动了窗前的风铃").toPath());
		Uri uri = Uri.parse("content://com.example.sender.files/shared/晚风.txt");
		// the other app streams the book, as through a pipe, and reports no bytes available
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				() -> Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(book))));
		// The supplier builds a new stream on each call, so both opens of the same uri read the
		// full book.
		view(uri);
		Gestures.waitFor(() -> spoken().stream().anyMatch(t -> t.startsWith("阅读界面，第1页,")));
		view(uri);
		// Waits for two outcomes of either kind, so a second open that ends with 文件没有内容 stops the
		// wait; the next line then requires both to be pages.
		Gestures.waitFor(() -> spoken().stream().filter(t -> t.startsWith("阅读界面，第1页,") || t.startsWith("文件没有内容")).count() == 2);
		assertEquals(2, spoken().stream().filter(t -> t.startsWith("阅读界面，第1页,")).count());
		assertTrue(BookshelfTest.page(), BookshelfTest.page().startsWith("第0行，晚风吹动了窗前的风铃。"));
		// The stored copy has the book's full length even though the stream reported no bytes
		// available.
		assertEquals(book.length, new File(Gestures.storage(), "晨光读书下载/晚风.txt").length());
	}
}
