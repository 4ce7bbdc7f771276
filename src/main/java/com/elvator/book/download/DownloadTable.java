package com.elvator.book.download;

import android.net.Uri;

/**
 * 文件下载表：列名与状态码沿用系统下载表的形式（status 为 HTTP 式代码）。
 * 列：_id, uri, title, hint (file: URI), _data (本地路径), mimetype, status, total_bytes,
 * current_bytes, lastmod, notificationpackage
 */
public class DownloadTable {
	public static final String AUTHORITY = "com.elvator.book.downloads";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED = 193;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	public static final int STATUS_HTTP_DATA_ERROR = 495;

	public static final String ACTION_DOWNLOAD_COMPLETE = "com.elvator.action.DOWNLOAD_COMPLETE";
	public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";
}
