/*
 * Handles a download-complete broadcast by looking up the finished download's row. When this
 * package requested the download and the row names a .zip or .rar file, the archive's .txt entries
 * are extracted on a background thread. Each entry is written beside the archive, skipped if its
 * path resolves outside that directory, and reported to the media scanner. The row's file path is
 * then pointed at the first extracted file, and the archive is deleted only when exactly one row
 * was updated.
 */
package com.elvator.book;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import com.elvator.book.download.DownloadTable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下载完成后触发的广播接收器
 */
public class OneShotAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (context == null || intent == null
				|| !DownloadTable.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			return;
		}

		// -1 is the default when the extra is absent, so such broadcasts are ignored.
		long downloadId = intent.getLongExtra(DownloadTable.EXTRA_DOWNLOAD_ID, -1);
		if (downloadId == -1) {
			return;
		}

		// 先查询 download 数据, 下载完成后检查是否需要解压
		final Uri uri = Uri.withAppendedPath(DownloadTable.CONTENT_URI, String.valueOf(downloadId));
		Cursor c = context.getContentResolver().query(uri, new String[] {
			"_data", "notificationpackage", "uri"
		}, null, null, null);

		// A null or empty result means there is no row for this id; the cursor is still closed
		// before returning.
		if (c == null || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
			return;
		}

		// 下载完成后对需要解压的进行解压操作
		final String filePath = c.getString(0);
		final String notificationPackage = c.getString(1);
		c.close();
		if ("com.elvator.book".equals(notificationPackage) && filePath != null
				&& (filePath.endsWith(".zip") || filePath.endsWith(".rar"))) {

			// Extraction does file I/O, so it runs off the receiver's thread, using the captured
			// final path, context and uri.
			new Thread() {
				@Override
				public void run() {
					File file = new File(filePath);
					// 解压得到的文件列表
					List<File> extractList = extractArchive(context, file);
					if (extractList != null && !extractList.isEmpty()) {
						File extractFirstFile = extractList.get(0);

						ContentValues values = new ContentValues();
						// 更新文件路径
						values.put("_data", extractFirstFile.getAbsolutePath());
						int rows = context.getContentResolver().update(uri, values, null, null);
						// The archive is kept unless the provider reports exactly one updated row,
						// so a failed update leaves both the archive and its row unchanged.
						if (rows == 1) {
							file.delete();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 解压 zip/rar 文件中的 txt 文件
	 * @return 提取出来的 txt 文件列表; 不是文件时返回 null
	 */
	private List<File> extractArchive(Context context, File file) {
		// Returns an empty list when the name ends in neither .zip nor .rar; after an exception,
		// entries written before it stay in the list.
		if (!file.isFile()) {
			return null;
		}

		List<File> fileList = new ArrayList<File>();

		String fileName = file.getName();
		if (fileName.endsWith(".zip")) {
			int BUFFER = 2048;
			File entryFile = null;
			net.lingala.zip4j.model.FileHeader zipEntry = null;
			ZipInputStream zis = null;
			FileOutputStream fos = null;
			try {
				ZipFile zipArchive = new ZipFile(file);
				@SuppressWarnings("unchecked")
				Iterator<net.lingala.zip4j.model.FileHeader> iterator = zipArchive.getFileHeaders().iterator();
				while (iterator.hasNext()) {
					zipEntry = iterator.next();
					if (!zipEntry.isDirectory()) { // 如果是文件
						// The previous entry's stream, read or skipped, is closed first.
						if (zis != null) {
							zis.close(true);
						}
						zis = zipArchive.getInputStream(zipEntry);
						String entryName = zipEntry.getFileName();
						// 只提取 txt 文件
						if (entryName.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
							entryFile = new File(file.getParent(), entryName);
							if (!isInsideDir(file.getAbsoluteFile().getParentFile(), entryFile)) {
								continue;
							}
							fos = new FileOutputStream(entryFile);
							int count;
							byte data[] = new byte[BUFFER];
							// read returns -1 at the end of the entry, and the loop stops on any
							// non-positive count.
							while ((count = zis.read(data)) > 0) {
								fos.write(data, 0, count);
							}
							fos.flush();
							fos.close();
							// Clearing fos after closing it keeps the finally block from closing
							// it a second time.
							fos = null;
							fileList.add(entryFile);
							OneShotAlarm.scanMediaFile(context, entryFile);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (zis != null) {
					try {
						zis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (fileName.endsWith(".rar")) {
			File entryFile = null;
			FileOutputStream fos = null;
			Archive rarArchive = null;
			try {
				rarArchive = new Archive(file);
				@SuppressWarnings("unchecked")
				Iterator<FileHeader> iterator = rarArchive.getFileHeaders().iterator();
				while (iterator.hasNext()) {
					FileHeader rarHeader = iterator.next();
					String entryName = rarHeader.getFileNameW().trim();

					// getFileNameW() is used only when it holds a Chinese character; otherwise getFileNameString() supplies
					// the name.
					if (!containsChinese(entryName)) {
						entryName = rarHeader.getFileNameString().trim();
					}

					if (!rarHeader.isDirectory()
							&& entryName.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
						entryFile = new File(file.getParent(), entryName);
						if (!isInsideDir(file.getAbsoluteFile().getParentFile(), entryFile)) {
							continue;
						}
						fos = new FileOutputStream(entryFile);

						// Writes the decompressed entry straight into the open output stream.
						rarArchive.extractFile(rarHeader, fos);
						fos.flush();
						fos.close();
						fos = null;

						fileList.add(entryFile);
						OneShotAlarm.scanMediaFile(context, entryFile);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (rarArchive != null) {
					try {
						rarArchive.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return fileList;
	}

	/**
	 * 判断文件是否位于指定目录之内
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		// A null directory, as for a file with no parent, counts as outside.
		if (dir == null) {
			return false;
		}
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /books2/a.txt from matching the prefix
		// /books.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * 判断字符串是否含有中文
	 * @param s 待检验的字符串
	 * @return true 含有中文,否则,false表示不含
	 */
	public static boolean containsChinese(String s) {
		// Matches any one character in the range U+4E00 to U+9FA5, and a single hit is enough.
		Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher matcher = pattern.matcher(s);
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	/**
	 * 发送扫描多媒体文件广播
	 */
	public static void scanMediaFile(Context context, File file) {
		// Broadcasts a scan request for the file's URI and returns without waiting for the scan.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(scanIntent);
	}
}
