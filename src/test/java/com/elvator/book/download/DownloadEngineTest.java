/*
 * Tests the download queue end to end against a ReplacementServer. enqueue() builds an item with a
 * title and destination name and returns the row id from BookDownloadQueue.enqueue. finished()
 * then polls the DownloadTable provider for that row, idling the main looper between reads, until
 * its status reaches 200 or more. The success case compares the written file with the server's
 * copy under stubs/data. It also checks both byte counts, the 下载 parent folder and a completion
 * broadcast carrying the id. A missing book must end with status 404.
 */
package com.elvator.book.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.elvator.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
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

	private long enqueue(String url, String name) {
		BookDownloadQueue.BookDownloadItem item = new BookDownloadQueue.BookDownloadItem(Uri.parse(url));
		item.setTitle(name);
		item.setDestination(app, name, app.getPackageName());
		return new BookDownloadQueue(app.getContentResolver(), app.getPackageName()).enqueue(item);
	}

	/** Waits for the row to end and answers its status, sizes and file. */
	private Cursor finished(long id) throws InterruptedException {
		ContentResolver resolver = app.getContentResolver();
		// 200 rounds of 50 ms give the download about ten seconds before the AssertionError.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Cursor c = resolver.query(DownloadTable.CONTENT_URI, null, "_id=?", new String[] {String.valueOf(id)}, null);
			c.moveToFirst();
			// A status below 200 is taken as not finished; both 200 and 404 end the wait.
			if (c.getInt(c.getColumnIndexOrThrow("status")) >= 200) {
				// The cursor is returned still open, positioned on the row; callers close it.
				return c;
			}
			c.close();
			Thread.sleep(50);
		}
		throw new AssertionError("download did not end");
	}

	@Test
	public void fileIsFetchedWrittenAndAnnouncedAndUnknownUrlFails() throws Exception {
		long id = enqueue("http://download.example/books/dengta.txt", "dengta.txt");
		Cursor row = finished(id);
		File file = new File(row.getString(row.getColumnIndexOrThrow("_data")));
		// Resolved against the working directory: the same file the server hands out.
		byte[] expected = Files.readAllBytes(new File("stubs/data/download.example/books/dengta.txt").toPath());
		assertEquals(200, row.getInt(row.getColumnIndexOrThrow("status")));
		assertEquals(expected.length, row.getLong(row.getColumnIndexOrThrow("total_bytes")));
		assertEquals(expected.length, row.getLong(row.getColumnIndexOrThrow("current_bytes")));
		assertEquals(new String(expected, StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertTrue(file.getParent().endsWith("下载"));
		row.close();
		boolean announced = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// |= keeps any earlier match, so one completion broadcast with this id suffices; -1
			// never equals a real id.
			announced |= DownloadTable.ACTION_DOWNLOAD_COMPLETE.equals(sent.getAction()) && sent.getLongExtra("extra_download_id", -1) == id;
		}
		assertTrue(announced);

		row = finished(enqueue("http://download.example/books/nosuchbook.txt", "nosuchbook.txt"));
		assertEquals(404, row.getInt(row.getColumnIndexOrThrow("status")));
		row.close();
	}
}
