/*
 * SQLite-backed provider for the downloads table, answering the collection URI and single-row
 * URIs. Row URIs are narrowed by prepending an _id clause to the caller's selection. Inserting a
 * row, or any update that writes status 190, scans the table for pending rows and hands each to
 * DownloadThread. The running set is shared with those threads so a row never gets two threads at
 * once.
 */
package com.elvator.book.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * 下载表的 ContentProvider。新增或恢复（status 改为 190）的任务交给 DownloadThread 下载。
 */
public class DownloadProvider extends ContentProvider {
	private static final int DOWNLOADS = 1;
	private static final int DOWNLOAD_ID = 2;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(DownloadTable.AUTHORITY, "downloads", DOWNLOADS);
		sUriMatcher.addURI(DownloadTable.AUTHORITY, "downloads/#", DOWNLOAD_ID);
	}

	private SQLiteOpenHelper dbHelper;
	private final Set<Long> running = new HashSet<Long>();

	@Override
	public boolean onCreate() {
		dbHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT, "
						+ "hint TEXT, _data TEXT, mimetype TEXT, status INTEGER, total_bytes INTEGER DEFAULT -1, "
						+ "current_bytes INTEGER DEFAULT 0, lastmod INTEGER, notificationpackage TEXT)");
			}

			// 上次进程结束时等待或下载中的任务已没有线程，改为暂停，由用户继续
			@Override
			public void onOpen(SQLiteDatabase db) {
				ContentValues values = new ContentValues();
				values.put("status", DownloadTable.STATUS_PAUSED);
				db.update("downloads", values, "status<?", new String[] {String.valueOf(DownloadTable.STATUS_PAUSED)});
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * For downloads/7 with selection "status<?" and args {"193"}, where gives "_id=? AND
	 * (status<?)" and args gives {"7", "193"}; the brackets stop an OR in the caller's selection
	 * from reaching rows with other ids.
	 */
	private static String where(Uri uri, String selection) {
		if (sUriMatcher.match(uri) == DOWNLOADS) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (sUriMatcher.match(uri) == DOWNLOADS) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, all, 1, n);
		}
		return all;
	}

	private void checkUri(Uri uri) {
		// Both query and update/delete reject URIs outside the two registered patterns.
		if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		return db().query("downloads", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the collection URI accepts inserts.
		if (sUriMatcher.match(uri) != DOWNLOADS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = db().insert("downloads", null, values);
		// A failed insert returns null and starts no thread.
		if (id < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(DownloadTable.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(rowUri, null);
		startPending();
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = db().update("downloads", values, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			Integer status = values.getAsInteger("status");
			// Only an update that writes status 190 triggers the scan; pause, progress and
			// final-status writes do not.
			if (status != null && status == DownloadTable.STATUS_PENDING) {
				startPending();
			}
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		// No thread is stopped here; a running DownloadThread detects the deletion itself through
		// its conditional updates.
		int count = db().delete("downloads", where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/** 为每个等待中的任务启动下载线程（已在下载的跳过）. */
	private void startPending() {
		Context context = getContext();
		// Every pending row is scanned, not just the one just changed; ids already in running are
		// skipped by DownloadThread.start.
		Cursor c = db().query("downloads", new String[] {"_id"}, "status=?",
				new String[] {String.valueOf(DownloadTable.STATUS_PENDING)}, null, null, null);
		while (c.moveToNext()) {
			DownloadThread.start(context, c.getLong(0), running);
		}
		c.close();
	}
}
