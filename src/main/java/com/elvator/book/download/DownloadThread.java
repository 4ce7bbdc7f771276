/*
 * Downloads one table row on its own thread, resuming with an HTTP Range request when the file on
 * disk matches the stored byte count. Every status or progress write is conditional on the row
 * still being pending or running (status below 193). When such a write touches 0 rows, the row has
 * been paused or deleted and the thread stops. stopped then tells the two apart: a paused row
 * keeps the file and its byte count, a deleted row loses the file. Success writes final sizes and
 * broadcasts DOWNLOAD_COMPLETE to the row's package.
 */
package com.elvator.book.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

/**
 * 下载一个任务：用 HttpURLConnection 取 uri，写入 _data，随时更新状态和进度；
 * 任务被暂停或删除时停止（删除时连同未完成的文件）。成功后发送 DOWNLOAD_COMPLETE 广播。
 */
public class DownloadThread extends Thread {
	/**
	 * Shared by every conditional write: a paused (193) or finished row no longer matches, so the
	 * write reports 0.
	 */
	private static final String ACTIVE = "status<?";
	private static final String[] ACTIVE_ARGS = {String.valueOf(DownloadTable.STATUS_PAUSED)};
	private final Set<Long> running;
	private final Context context;
	private final long id;
	private final Uri rowUri;

	private DownloadThread(Context context, long id, Set<Long> running) {
		super("download-" + id);
		this.running = running;
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.id = id;
		this.rowUri = ContentUris.withAppendedId(DownloadTable.CONTENT_URI, id);
	}

	/** running：该 provider 正在下载的任务 id，已在其中的不再启动. */
	public static void start(Context context, long id, Set<Long> running) {
		// The add and the check happen under the set's lock, so two callers racing for one id
		// start a single thread.
		synchronized (running) {
			if (!running.add(id)) {
				return;
			}
		}
		new DownloadThread(context, id, running).start();
	}

	@Override
	public void run() {
		try {
			download();
		} finally {
			synchronized (running) {
				running.remove(id);
			}
			// 停下时若已被重新恢复，再启动一次
			Cursor c = context.getContentResolver().query(rowUri, new String[] {"status"}, null, null, null);
			if (c != null) {
				boolean again = c.moveToFirst() && c.getInt(0) == DownloadTable.STATUS_PENDING;
				c.close();
				if (again) {
					start(context, id, running);
				}
			}
		}
	}

	private void download() {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(rowUri, new String[] {"uri", "_data", "current_bytes", "notificationpackage"}, null, null, null);
		if (c == null) {
			return;
		}
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		String url = c.getString(0);
		File file = new File(c.getString(1));
		long done = c.getLong(2);
		String pkg = c.getString(3);
		c.close();

		ContentValues values = new ContentValues();
		values.put("status", DownloadTable.STATUS_RUNNING);
		values.put("lastmod", System.currentTimeMillis());
		// A row paused or deleted before the thread got going is left as it is.
		if (cr.update(rowUri, values, ACTIVE, ACTIVE_ARGS) == 0) {
			return;
		}

		HttpURLConnection conn = null;
		int status;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// 继续下载时只取剩下的部分
			if (done > 0 && file.length() == done) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// A 200 means the server sent the whole body, so counting restarts at 0 and the
				// file is opened for overwrite instead of append.
				done = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				// 4xx and 5xx codes are stored as the row's status; any other code, such as a
				// redirect, becomes 494.
				finish(code >= 400 && code < 600 ? code : DownloadTable.STATUS_UNHANDLED_HTTP_CODE, -1);
				return;
			}
			long length = conn.getContentLengthLong();
			values.clear();
			// On a 206 with done = 1000 and a Content-Length of 3000, total_bytes becomes 4000; an
			// unknown length is stored as -1.
			values.put("total_bytes", length < 0 ? -1 : done + length);
			values.put("current_bytes", done);
			values.put("mimetype", conn.getContentType());
			if (cr.update(rowUri, values, ACTIVE, ACTIVE_ARGS) == 0) {
				stopped(file, file.length());
				return;
			}

			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, done > 0);
			try {
				byte[] buffer = new byte[8192];
				long lastUpdate = System.currentTimeMillis();
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Progress is written at most every 500 ms, which is also how often a pause or
					// delete is noticed.
					if (now - lastUpdate >= 500) {
						lastUpdate = now;
						values.clear();
						values.put("current_bytes", done);
						if (cr.update(rowUri, values, ACTIVE, ACTIVE_ARGS) == 0) {
							out.close();
							stopped(file, done);
							return;
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			status = DownloadTable.STATUS_SUCCESS;
		} catch (IOException e) {
			// Any I/O failure, from connecting through writing, ends with status 495.
			status = DownloadTable.STATUS_HTTP_DATA_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// finish failing means the row was paused or deleted after the last check, so stopped
		// keeps or drops the file.
		if (!finish(status, done)) {
			stopped(file, file.length());
		} else if (status == DownloadTable.STATUS_SUCCESS) {
			Intent intent = new Intent(DownloadTable.ACTION_DOWNLOAD_COMPLETE);
			// The broadcast is limited to the package that queued the download.
			intent.setPackage(pkg);
			intent.putExtra(DownloadTable.EXTRA_DOWNLOAD_ID, id);
			context.sendBroadcast(intent);
		}
	}

	/** 写入最终状态；任务已被暂停或删除时返回 false. */
	private boolean finish(int status, long done) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("lastmod", System.currentTimeMillis());
		if (status == DownloadTable.STATUS_SUCCESS) {
			values.put("current_bytes", done);
			values.put("total_bytes", done);
		}
		return context.getContentResolver().update(rowUri, values, ACTIVE, ACTIVE_ARGS) > 0;
	}

	/** 任务被删除时丢掉未下载完的文件；暂停时保留并记下已写的字节数，以便继续. */
	private void stopped(File file, long done) {
		ContentValues values = new ContentValues();
		values.put("current_bytes", done);
		// The update has no status condition, so it fails only when the row is gone; in that case
		// the partial file is deleted.
		if (context.getContentResolver().update(rowUri, values, null, null) == 0) {
			file.delete();
		}
	}
}
