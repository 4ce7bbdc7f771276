/*
 * Client side of the download table, reached only through the ContentResolver. Rows are added with
 * enqueue, then pause, resume and the remove calls change or drop them, while the provider and its
 * download threads react to those changes. query rewrites table rows into the manager-style shape
 * of COLUMNS, so callers never see raw status codes. Unless setShowAll is on or a query names a
 * package, every query is limited to rows whose notificationpackage is this client's package.
 */
package com.elvator.book.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.elvator.book.R;
import com.elvator.common.TipManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * DownloadTable 的客户端：加入、查询、暂停、继续、删除下载任务。查询结果按下载管理器的形式给出：
 * status 为位标志 1 等待、2 下载中、4 暂停、8 成功、16 失败。
 */
public class BookDownloadQueue {
	/**
	 * Each entry lines up by index with TABLE_COLUMNS, which both query's row building and orderBy
	 * depend on.
	 */
	public static final String[] COLUMNS = {"_id", "title", "status", "reason", "total_size", "bytes_so_far",
			"media_type", "last_modified_timestamp", "local_uri", "uri"};
	// 与 COLUMNS 一一对应的表列（reason 由 status 得出，local_uri 由 _data 得出）
	private static final String[] TABLE_COLUMNS = {"_id", "title", "status", "status", "total_bytes", "current_bytes",
			"mimetype", "lastmod", "_data", "uri"};
	// 各状态位对应的 status 范围 [下限, 上限)
	private static final int[][] STATUS_RANGES = {{190, 192}, {192, 193}, {193, 200}, {200, 201}, {400, 600}};

	/**
	 * Every call goes through this resolver, so the provider's row-id narrowing, change
	 * notifications and thread starts apply to all of them.
	 */
	private final ContentResolver resolver;
	private final String packageName;
	private boolean showAll;

	public BookDownloadQueue(ContentResolver resolver, String packageName) {
		this.resolver = resolver;
		this.packageName = packageName;
	}

	/** true 时查询所有应用的任务，否则只查本应用的. */
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	/**
	 * destination and uri must be set beforehand, since both are read here without a null check;
	 * the provider starts a download thread as soon as the row is inserted with status 190.
	 */
	public long enqueue(BookDownloadItem item) {
		ContentValues values = new ContentValues();
		values.put("uri", item.uri.toString());
		values.put("title", item.title);
		values.put("hint", Uri.fromFile(item.destination).toString());
		values.put("_data", item.destination.getAbsolutePath());
		values.put("status", DownloadTable.STATUS_PENDING);
		values.put("lastmod", System.currentTimeMillis());
		values.put("notificationpackage", packageName);
		Uri uri = resolver.insert(DownloadTable.CONTENT_URI, values);
		// The resolver gives null when the insert fails, which is reported as -1 rather than a row
		// id.
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	public Cursor query(DownloadQuery query) {
		List<String> args = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		// A package named on the query wins; otherwise showAll decides between no package clause
		// at all and this client's own package.
		String pkg = query.packageName != null ? query.packageName : (showAll ? null : packageName);
		if (pkg != null) {
			where.append("notificationpackage=?");
			args.add(pkg);
		}
		// A filter of 0, or includeAll, adds no status clause. For flags 4|8 = 12 the loop hits i
		// = 2 and i = 3 and builds "(status>=? AND status<?) OR (status>=? AND status<?)" with
		// args 193, 200, 200, 201, that is paused or successful.
		if (!query.includeAll && query.statusFilter != 0) {
			StringBuilder or = new StringBuilder();
			for (int i = 0; i < STATUS_RANGES.length; i++) {
				if ((query.statusFilter & (1 << i)) != 0) {
					or.append(or.length() == 0 ? "" : " OR ").append("(status>=? AND status<?)");
					args.add(String.valueOf(STATUS_RANGES[i][0]));
					args.add(String.valueOf(STATUS_RANGES[i][1]));
				}
			}
			where.append(where.length() == 0 ? "" : " AND ").append("(").append(or).append(")");
		}
		// Column 3 is the status column asked for a second time only to keep positions aligned
		// with COLUMNS; the row building below reads status from index 2.
		Cursor c = resolver.query(DownloadTable.CONTENT_URI, TABLE_COLUMNS,
				where.length() == 0 ? null : where.toString(), args.toArray(new String[args.size()]), query.order);
		if (c == null) {
			return null;
		}
		MatrixCursor result = new MatrixCursor(COLUMNS, c.getCount());
		while (c.moveToNext()) {
			int status = c.getInt(2);
			// The ranges do not overlap, so at most one matches; a status in none of them, such as
			// 300, falls back to the failure bit 16. For example 192 gives bit 2 and 495 gives bit
			// 16.
			int bit = 16;
			for (int i = 0; i < STATUS_RANGES.length; i++) {
				if (status >= STATUS_RANGES[i][0] && status < STATUS_RANGES[i][1]) {
					bit = 1 << i;
				}
			}
			String data = c.getString(8);
			// reason carries the raw status only for failures (bit 16) and is 0 otherwise;
			// local_uri is the stored path turned into a file: URI.
			result.addRow(new Object[] {c.getLong(0), c.getString(1), bit, bit == 16 ? status : 0, c.getLong(4), c.getLong(5),
					c.getString(6), c.getLong(7), data == null ? null : Uri.fromFile(new File(data)).toString(), c.getString(9)});
		}
		c.close();
		return result;
	}

	public int pause(long... ids) {
		// Only pending or running rows (status below 193) are paused; a running thread notices at
		// its next conditional update and stops.
		return setStatus(ids, DownloadTable.STATUS_PAUSED, "status<?", DownloadTable.STATUS_PAUSED);
	}

	public int resume(long... ids) {
		// Only paused rows go back to 190, and writing 190 makes the provider start threads for
		// pending rows.
		return setStatus(ids, DownloadTable.STATUS_PENDING, "status=?", DownloadTable.STATUS_PAUSED);
	}

	private int setStatus(long[] ids, int status, String condition, int arg) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("lastmod", System.currentTimeMillis());
		int count = 0;
		for (long id : ids) {
			// Each update goes to the row URI, so the provider joins the condition as "_id=? AND
			// (...)" and the count is the number of ids actually changed.
			count += resolver.update(ContentUris.withAppendedId(DownloadTable.CONTENT_URI, id), values,
					condition, new String[] {String.valueOf(arg)});
		}
		return count;
	}

	/** 删除任务记录（不删除已下载的文件；正在下载的任务会停止）. */
	public int remove(long... ids) {
		int count = 0;
		for (long id : ids) {
			// A thread still downloading a removed row finds its next update touching 0 rows and
			// deletes its partial file.
			count += resolver.delete(ContentUris.withAppendedId(DownloadTable.CONTENT_URI, id), null, null);
		}
		return count;
	}

	/** 删除等待、下载中和暂停的任务. */
	public int removeAllRunning(String pkg) {
		// status below 200 covers pending (190), running (192) and paused (193).
		return removeAll(pkg, "status<?", DownloadTable.STATUS_SUCCESS);
	}

	public int removeAllSuccessful(String pkg) {
		return removeAll(pkg, "status=?", DownloadTable.STATUS_SUCCESS);
	}

	public int removeAllFailed(String pkg) {
		return removeAll(pkg, "status>=?", 400);
	}

	private int removeAll(String pkg, String condition, int arg) {
		return resolver.delete(DownloadTable.CONTENT_URI, "notificationpackage=? AND " + condition,
				new String[] {pkg, String.valueOf(arg)});
	}

	/** 用户设置的下载目录（以包名为键保存），未设置时为默认目录. */
	public static String getDownloadPath(Context context, String pkg) {
		// TipManager is initialised with the context before any setting is read from it.
		TipManager.getInstance().init(context);
		return TipManager.getInstance().getSetting(pkg, getDefaultDownloadPath(context, pkg));
	}

	public static String getDefaultDownloadPath(Context context, String pkg) {
		// Places a folder named after the app, with a suffix, at the root of external storage.
		return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "下载").getAbsolutePath();
	}

	public static class BookDownloadItem {
		private final Uri uri;
		private String title;
		private File destination;

		public BookDownloadItem(Uri uri) {
			this.uri = uri;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/** 保存到下载目录下的 relativePath. */
		public void setDestination(Context context, String relativePath, String pkg) {
			destination = new File(getDownloadPath(context, pkg), relativePath);
		}
	}

	public static class DownloadQuery {
		private String packageName;
		private int statusFilter;
		private boolean includeAll;
		private String order = "lastmod DESC";

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		/** 状态位的组合：1 等待、2 下载中、4 暂停、8 成功、16 失败. */
		public void setStatusFilter(int flags) {
			statusFilter = flags;
		}

		/** true 时不按状态过滤. */
		public void setIncludeAll(boolean includeAll) {
			this.includeAll = includeAll;
		}

		/** column 为 COLUMNS 之一；direction：1 升序，2 降序. */
		public void orderBy(String column, int direction) {
			for (int i = 0; i < COLUMNS.length; i++) {
				if (COLUMNS[i].equals(column)) {
					// An unknown column leaves the order unchanged, and any direction other than 2
					// sorts ascending; orderBy("total_size", 2) gives "total_bytes DESC".
					order = TABLE_COLUMNS[i] + (direction == 2 ? " DESC" : " ASC");
				}
			}
		}
	}
}
