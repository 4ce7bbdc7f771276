/*
 * Runs as a started Android service that downloads queued online novels chapter by chapter into
 * text files. Static helpers send intents whose "command" extra onStartCommand turns into
 * record-provider changes. After each command, if no record is in progress, processNext loads the
 * oldest active record, rebuilds its book from the stored JSON and class name, and asks it for a
 * chapter. The book calls back onChapterContentReady, whose worker thread appends the chapter
 * directly or through a bound remote file service, saves progress and posts to the handler, which
 * requests the next chapter or moves on. currentId, currentBook, bookTitle and destinationPath
 * together describe the single record in progress.
 */
package com.elvator.book.novelmake;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.data.json.JsonUtil;
import app.ipc.IFileOperation;
import app.ipc.ISystemOperation;
import app.storage.StorageUtils;

import com.elvator.book.BookApplication;
import com.elvator.book.BookSpeaker;
import com.elvator.book.R;
import com.elvator.book.download.BookDownloadQueue;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.TipManager;
import com.elvator.common.Utility;
import com.elvator.support.Fusion;
import com.elvator.support.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class NovelmakeService extends Service implements ChapterHandler {
	/**
	 * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
	 * for the service's whole lifetime.
	 */
	private PowerManager.WakeLock wakeLock;
	private String bookTitle;
	private NetNovelRead currentBook;
	private String destinationPath;
	
	/**
	 * Hand-off slot between addToDownloads and command 1: the intent carries no book, so
	 * onStartCommand reads this static field, which holds only the book from the latest call.
	 */
	private static NetNovelRead pendingBook;

	/**
	 * Remote file services, set and cleared only by the two connections below; static, so every
	 * instance shares them, and isServiceBound reads them to choose how chapters are written.
	 */
	private static ISystemOperation downloadService;
	private static IFileOperation forDownloadService;

	/** 文件助手应用的包名：Android 5 起服务须用显式 Intent 绑定. */
	public static final String SYSTEM_OPTION_PACKAGE = "com.elvator.dmoption";

	/**
	 * Both intents name the helper package explicitly, and isDownloadServiceInstalled resolves
	 * them to decide whether onCreate binds at all.
	 */
	public static final Intent downloadServiceIntent = new Intent("com.elvator.download.SystemOptionService").setPackage(SYSTEM_OPTION_PACKAGE);
	
	public static final Intent forDownloadServiceIntent = new Intent("com.elvator.SystemOptionService.fordownload").setPackage(SYSTEM_OPTION_PACKAGE);
	
	private static final ServiceConnection downloadConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = ISystemOperation.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};
	
	private static final ServiceConnection forDownloadConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			forDownloadService = IFileOperation.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			forDownloadService = null;
		}
	};
	
	/**
	 * -1 means no record is in progress; onStartCommand calls processNext only in that state, and
	 * pausing, removing, clearing or finishing a record resets it.
	 */
	private int currentId = -1;
	/**
	 * Handle returned by the remote openFile for the chapter being written, reset to -1 once the
	 * write ends.
	 */
	private int openHandle = -1;
	private static final Uri imageContentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Returns true if the directory already exists or mkdirs creates it. If mkdirs fails on API
	 * 11+, it inserts the path into the media provider's files table, inserts a temp.jpg image row
	 * under it and deletes that row at once, then reports only whether the directory now exists.
	 * On older versions it returns false.
	 */
	@SuppressLint("NewApi")
	private static boolean ensureDirectory(Context context, File file) {
		if (file.exists()) {
			return file.isDirectory();
		} else {
			if (file.mkdirs())
				return true;
			else if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				// Fall back to the media provider to create the directory
				Uri contentUri = MediaStore.Files.getContentUri("external");
				ContentResolver resolver = context.getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
				resolver.insert(contentUri, cv);
				cv = new ContentValues();
				cv.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath() + "/temp.jpg");
				Uri uri = resolver.insert(imageContentUri, cv);
				resolver.delete(uri, null, null);
				return file.exists();
			}
			else return false;
		}
	}

	/**
	 * Opens the file for appending. An existing directory at that path throws IOException;
	 * otherwise the parent is prepared first, and ensureDirectory's result is ignored. If
	 * FileOutputStream fails on API 11+, any provider row for the path is removed, a new one is
	 * inserted, and the stream is opened through the resolver in "wa" (write-append) mode. A null
	 * row uri, or an older API, throws IOException.
	 */
	@SuppressLint("NewApi")
	public static OutputStream openOutputStream(Context context, File file) throws IOException {
		if (file.exists() && file.isDirectory()) {
			throw new IOException("File exists and is a directory.");
		} else {
			try {
				if (!file.exists()) {
					ensureDirectory(context, file.getParentFile());
				}
				return new FileOutputStream(file, true);
			} catch (Exception ex) {
				if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
					Uri contentUri = MediaStore.Files.getContentUri("external");
					ContentResolver resolver = context.getContentResolver();
					resolver.delete(contentUri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
					ContentValues cv = new ContentValues();
					cv.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
					Uri uri = resolver.insert(contentUri, cv);
					if (uri == null) {
						throw new IOException("Internal error.");
					} else {
						return resolver.openOutputStream(uri, "wa");
					}
				} else {
					throw new IOException("Internal error.");
				}
			}
		}
	}
	
	/**
	 * On API 9+ this is File.getFreeSpace. Older versions use StatFs available blocks minus 4,
	 * times the block size: for example, 1000 blocks of 4096 bytes give 996 * 4096 = 4,079,616.
	 */
	@SuppressLint("NewApi")
	public static long availableBytes(File dir) {
		if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
			return dir.getFreeSpace();
		} else {
			StatFs fsStat = new StatFs(dir.getPath());
			long avail = fsStat.getAvailableBlocks() - 4L;
			return avail * fsStat.getBlockSize();
		}
	}
	
	/**
	 * Sends command 5, which only schedules a check.
	 */
	public static void requestCheck(Context context) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 5);
		context.startService(intent);
	}
	
	/**
	 * Counts records whose status is 192 or 190, the same set processNext treats as active. With
	 * none, no alarm is set. Otherwise a one-shot RTC_WAKEUP alarm fires a broadcast to
	 * NovelmakeBroadcastReceiver after the given delay.
	 */
	private void scheduleCheck(long delay) {
		Cursor cursor = getContentResolver().query(RecordProvider.novelMakesUri, null, "status in(?,?)", new String[] {
				String.valueOf(192),
				String.valueOf(190)
		}, "_id ASC");
		int size = cursor.getCount();
		cursor.close();
		if (size == 0) return;
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("com.elvator.book.DOWNLOAD_WAKEUP");
		intent.setClassName(getPackageName(), NovelmakeBroadcastReceiver.class.getName());
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
	}
	
	/**
	 * Command 3 sets the record's status to 190, so processNext can pick it up again.
	 */
	public static void resumeDownload(Context context, int id) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 3);
		intent.putExtra("_id", id);
		context.startService(intent);
	}
	
	/**
	 * Command 4. The file path is optional and is sent under "includefile" as a string; command 6
	 * reads the same key as a boolean.
	 */
	public static void removeDownload(Context context, int id, String filePath) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 4);
		intent.putExtra("_id", id);
		if (filePath != null)
			intent.putExtra("includefile", filePath);
		context.startService(intent);
	}
	
	/**
	 * The book travels through the static pendingBook, not through the intent.
	 */
	public static void addToDownloads(Context context, NetNovelRead netNovel) {
		pendingBook = netNovel;
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 1);
		context.startService(intent);
	}
	
	public static void clearDownloads(Context context, boolean finished, boolean includeFile) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 6);
		intent.putExtra("isCompleted", finished);
		intent.putExtra("includefile", includeFile);
		context.startService(intent);
	}
	
	public static void pauseDownload(Context context, int id) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 2);
		intent.putExtra("_id", id);
		context.startService(intent);
	}
	
	private NotificationManager notificationManager;
	
	/**
	 * Shows nothing while no record is current. The ongoing notification is keyed by the record
	 * id. Its bar uses the total chapter count as maximum and the current chapter index as
	 * progress, and it turns indeterminate when the total is 0.
	 */
	private void updateNotification() {
		if (currentId != -1) {
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;

			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
			contentView.setTextViewText(R.id.title, bookTitle);
			contentView.setViewVisibility(R.id.paused_text, View.GONE);
			contentView.setProgressBar(R.id.progress_bar, currentBook.getChapterTotalCount(), currentBook.getCurChapterIndex(), currentBook.getChapterTotalCount() == 0);
			contentView.setTextViewText(R.id.progress_text, formatProgress(currentBook.getChapterTotalCount(), currentBook.getCurChapterIndex()));

			contentView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);

			notification.contentView = contentView;

			notificationManager.notify(currentId, notification);
		}
	}
	
	/**
	 * Integer percentage. For total 40 and curr 13, 13 * 100 / 40 gives 32, shown as "32%". A
	 * total of 0 or less gives an empty string instead of dividing.
	 */
	private String formatProgress(int total, int curr) {
		if (total <= 0)
			return "";
		// The product is computed in int before it is widened to long.
		long downloadProgress = curr * 100 / total;
		return downloadProgress + "%";
	}

	/**
	 * Returns the first volume directory that exists and whose path is a string prefix of
	 * filePath. If no volume list is returned or none matches, it returns null, which the write
	 * path treats like unmounted storage.
	 */
	public static File findStorageRoot(Context context, String filePath) {
		String[] paths = StorageUtils.getVolumePaths(context, false);
		if (paths != null) {
			for (String s : paths) {
				File dir = new File(s);
				if (dir.exists() && filePath.startsWith(s)) {
					return dir;
				}
			}
		}
		return null;
	}

	/**
	 * Refreshes the notification first, because it shows nothing once currentId is reset. It then
	 * stores the serialized book, including its chapter position, and the destination. Status 200
	 * is written only when completed; status stays unchanged otherwise.
	 */
	private void updateRecord(boolean completed, boolean clearCurrent) {
		updateNotification();
		ContentValues cv = new ContentValues();
		cv.put("bookitem", JsonUtil.toJson(currentBook));
		cv.put("destination", destinationPath);
		if (completed) cv.put("status", 200);
		getContentResolver().update(RecordProvider.novelMakesUri, cv, "_id=?", new String[] { String.valueOf(currentId) });
		if (completed || clearCurrent) {
			currentId = -1;
		}
	}

	/**
	 * True when either helper service intent resolves on this device.
	 */
	public static boolean isDownloadServiceInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> downloadServices = pm.queryIntentServices(downloadServiceIntent, PackageManager.GET_ACTIVITIES);
		List<ResolveInfo> forDownloadServices = pm.queryIntentServices(forDownloadServiceIntent, PackageManager.GET_ACTIVITIES);
		return !downloadServices.isEmpty() || !forDownloadServices.isEmpty();
	}

	public static boolean isServiceBound() {
		return downloadService != null || forDownloadService != null;
	}

	/**
	 * When downloadService is bound the delete goes through it, and a RemoteException leaves succ
	 * false; otherwise the file is deleted locally. The audio media row for the path is removed
	 * only after a successful delete.
	 */
	private void deleteDownloadedFile(String destinationPath) {
		boolean succ = false;
		File file = new File(destinationPath);
		if (downloadService != null) {
			try {
				succ = downloadService.deleteFile(destinationPath);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			succ = file.delete();
		}
		if (succ) {
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[] { destinationPath });
		}
	}

	/**
	 * Sets every active record (status 192 or 190) to 193, so the next processNext finds nothing
	 * and stops the service.
	 */
	private void pauseAll() {
		ContentValues cv = new ContentValues();
		cv.put("status", 193);
		getContentResolver().update(RecordProvider.novelMakesUri, cv, "status in(?,?)",
				new String[] {
						String.valueOf(192),
						String.valueOf(190)
		});
		
	}

	/**
	 * Files go under a subfolder named after the website when one is set. Every candidate drops
	 * slashes, backslashes, colons, *, ?, ", <, > and |; the first keeps spaces, later ones drop them
	 * and add a counter, so "A B" gives "A B.txt", then "AB_1.txt", "AB_2.txt".
	 */
	private String buildOutputPath() {
		String website = currentBook.getWebSite();
		File downloadDir;
		// A null or empty website puts the file directly in the download root.
		if (TextUtils.isEmpty(website)) {
			downloadDir = new File(BookDownloadQueue.getDownloadPath(this, getPackageName()));
		} else {
			downloadDir = new File(BookDownloadQueue.getDownloadPath(this, getPackageName()), website);
		}
		if (!downloadDir.exists() || !downloadDir.isDirectory()) {
			downloadDir.mkdirs();
		}
		String safeTitle = bookTitle.replaceAll("[\\\\/:*?\"<>|]", "");
		String simpleName = safeTitle.replace(" ", "");
		int suffixNumber = 0;
		while (true) {
			StringBuilder sb = new StringBuilder();
			sb.append(downloadDir.getPath()).append(File.separator);
			if (suffixNumber == 0) {
				sb.append(safeTitle);
			} else {
				sb.append(simpleName).append("_").append(suffixNumber);
			}
			sb.append(".txt");
			String path = sb.toString();
			// Only existence is checked; the loop ends at the first free name.
			if (new File(path).exists()) {
				suffixNumber++;
			} else {
				return path;
			}
		}
	}

	/**
	 * Start-only service: binding returns no interface, so all control goes through
	 * onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Binds the speaker service only when both permission checks pass, and both file services only
	 * when a helper is installed. Bindings complete asynchronously, so the first chapter may be
	 * written locally before they connect. No download starts here; onStartCommand does that.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BookDownload");
		wakeLock.acquire();
		if (Utility.checkPermission(NovelmakeService.this, getPackageName()) && Utility.checkPermission(this, "com.elvator.phoneapp")) {
			bindService(TipManager.createSpeakIntent(), BookSpeaker.serviceConnection, BIND_AUTO_CREATE);
		}

		if (isDownloadServiceInstalled(this)) {
			bindService(forDownloadServiceIntent, forDownloadConnection, BIND_AUTO_CREATE);
			bindService(downloadServiceIntent, downloadConnection, BIND_AUTO_CREATE);
		}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		scheduleCheck(1000);
	}

	/**
	 * Each unbind is wrapped because unbinding a connection that was never bound throws, for
	 * example when the helper is not installed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.release();
		notificationManager.cancelAll();
		try {
			unbindService(BookSpeaker.serviceConnection);
		} catch (Exception e) {
		}
		try {
			unbindService(forDownloadConnection);
			unbindService(downloadConnection);
		} catch (Exception e) {
		}
	}

	/**
	 * A null intent yields command -1, which matches no case but still reaches the idle check
	 * below. Command numbers match the static helpers: 1 add, 2 pause, 3 resume, 4 remove, 5
	 * check, 6 clear.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		int command = intent != null ? intent.getIntExtra("command", -1) : -1;
		switch (command) {
		case 1:
			// The concrete class name is stored so processNext can deserialize the right book
			// type. A new record is inserted only when no record has the same title; in both cases
			// the spoken notice is played.
			ContentValues cv = new ContentValues();
			cv.put("bookitem", JsonUtil.toJson(pendingBook));
			cv.put("bookitemclass", pendingBook.getClass().getName());
			cv.put("title", pendingBook.getBookName());
			Cursor cursor = getContentResolver().query(RecordProvider.novelMakesUri, null, "title=?", new String[] {
					pendingBook.getBookName()
			}, null);
			int size = cursor.getCount();
			cursor.close();
			if (size == 0) {
				getContentResolver().insert(RecordProvider.novelMakesUri, cv);
			}
			Fusion.syncForceTTS("小说已加入下载列表");
			break;
		// The record is marked 193. If it is the one downloading, its book is cancelled and
		// currentId is cleared, so processNext below moves to the next active record.
		case 2:
			long pauseId = intent.getIntExtra("_id", -1);
			ContentValues cvp = new ContentValues();
			cvp.put("status", 193);
			getContentResolver().update(RecordProvider.novelMakesUri, cvp, "_id=?", new String[] {
					String.valueOf(pauseId)
			});
			if (currentId != -1 && currentId == pauseId) {
				if (currentBook != null)
					currentBook.cancel();
				currentId = -1;
			}
			break;
		// The record becomes active again but does not interrupt a running download; it is picked
		// up when processNext next runs.
		case 3:
			long restartId = intent.getIntExtra("_id", -1);
			ContentValues cvr = new ContentValues();
			cvr.put("status", 190);
			getContentResolver().update(RecordProvider.novelMakesUri, cvr, "_id=?", new String[] {
					String.valueOf(restartId)
			});
			break;
		// The running download is cancelled before the record and, if a path was passed, the file
		// are deleted.
		case 4:
			long removeId = intent.getIntExtra("_id", -1);
			
			if (currentId != -1 && currentId == removeId) {
				if (currentBook != null)
					currentBook.cancel();
				currentId = -1;
			}
			getContentResolver().delete(RecordProvider.novelMakesUri, "_id=?", new String[] {
					String.valueOf(removeId)
			});
			String destinationPath = intent.getStringExtra("includefile");
			if (destinationPath != null) {
				deleteDownloadedFile(destinationPath);
			}
			break;
		case 5:
			scheduleCheck(1000);
			break;
		// With isCompleted, records with status 200 are removed, and their files too when
		// includeFile is set. Without it, every other record is removed along with its file, and
		// the current download is cancelled first. Column 5 is the destination path, the same
		// column processNext reads.
		case 6:
			boolean isCompleted = intent.getBooleanExtra("isCompleted", false);
			boolean includeFile = intent.getBooleanExtra("includefile", false);
			if (!isCompleted) {
				if (currentBook != null)
					currentBook.cancel();
				currentId = -1;
			}
			String condition = "status" + (isCompleted ? "=?" : "<>?");
			if (!isCompleted || includeFile) {
				cursor = getContentResolver().query(RecordProvider.novelMakesUri, null, condition, new String[] {
						String.valueOf(200)
				}, "_id ASC");
				while (cursor.moveToNext()) {
					String destPath = cursor.getString(5);
					if (destPath != null) {
						deleteDownloadedFile(destPath);
					}
				}
				cursor.close();
			}
			getContentResolver().delete(RecordProvider.novelMakesUri, condition, new String[] {
					String.valueOf(200)
			});
			break;
		}
		// While a record is downloading, commands only change stored rows; the running chain picks
		// them up later through processNext.
		if (currentId == -1) {
			processNext();
		}
		return ret;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (currentBook.hasNext(NovelmakeService.this)) {
				currentBook.next(NovelmakeService.this, NovelmakeService.this);
			} else {
				processNext();
			}
		};
	};

	/**
	 * Clears old notifications, then waits on an alarm while storage is unmounted, leaving
	 * currentId at -1. Otherwise it takes the active record with the lowest _id, reading column 0
	 * as id, 1 as JSON, 2 as class name, 3 as title and 5 as destination. With no active records
	 * the service stops itself.
	 */
	private void processNext() {
		notificationManager.cancelAll();
		if (!Utility.isStorageMounted(this)) {
			scheduleCheck(1000L);
			return;
		}
		Cursor cursor = getContentResolver().query(RecordProvider.novelMakesUri, null, "status in(?,?)", new String[] { String.valueOf(192), String.valueOf(190) }, "_id ASC");
		int size = cursor.getCount();
		if (size > 0) {
			cursor.moveToFirst();
			currentId = cursor.getInt(0);
			String json = cursor.getString(1);
			String clazzName = cursor.getString(2);
			try {
				Class<?> clazz = Class.forName(clazzName);
				currentBook = (NetNovelRead) JsonUtil.fromJson(json, clazz);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			bookTitle = cursor.getString(3);
			destinationPath = cursor.getString(5);
			cursor.close();
			// Starts the asynchronous fetch; the book reports back through this service's
			// ChapterHandler callbacks.
			currentBook.next(this, this);
			currentBook.setForContentRead(false);
			updateNotification();
		} else {
			cursor.close();
			this.stopSelf();
		}
	}

	@Override
	public void onChapterFileReady(String filePath) {
		Log.d("on next with path :" + filePath);
	}

	/**
	 * The record id is captured before the worker thread starts, so the thread can tell whether
	 * the record was paused, removed or replaced while it was writing.
	 */
	@Override
	public void onChapterContentReady(final String title, final String content) {
		Log.d("on success with title :" + title);
		Log.d("on success with content :" + content);
		final int recordId = currentId;
		new Thread() {
			@Override
			public void run() {
				// The path is built once per record on the first chapter and saved by
				// updateRecord, so later chapters and resumes append to the same file.
				if (destinationPath == null) {
					destinationPath = buildOutputPath();
				}
				File dest = new File(destinationPath);
				try {
					// Writes directly only when neither remote service is bound. Otherwise
					// forDownloadService is preferred over downloadService.
					if (!isServiceBound()) {
						OutputStream fos = openOutputStream(NovelmakeService.this, dest);
						try (OutputStreamWriter writer = new OutputStreamWriter(fos)) {
							// Each chapter is appended as three newlines, the title and two
							// newlines when a title exists, then the content.
							writer.append("\n\n\n");
							if (title != null) {
								writer.append(title);
								writer.append("\n\n");
							}
							writer.append(content);
							writer.flush();
						}
					} else {
						try {
							if (forDownloadService != null) {
								openHandle = forDownloadService.openFile(destinationPath, true);
							} else if (downloadService != null) {
								openHandle = downloadService.openFile(destinationPath, true);
							}
							StringBuilder sb = new StringBuilder();
							sb.append("\n\n\n");
							if (title != null) {
								sb.append(title);
								sb.append("\n\n");
							}
							sb.append(content);
							// If both services disconnect between the checks, bytesWritten stays
							// -1, and the length check below fails the chapter.
							byte[] bytes = sb.toString().getBytes();
							int bytesLength = bytes.length;
							int bytesWritten = -1;
							if (forDownloadService != null) {
								bytesWritten = forDownloadService.writeBuffer(openHandle, bytes, 0, bytesLength);
								forDownloadService.closeFile(openHandle);
							} else if (downloadService != null) {
								bytesWritten = downloadService.writeBuffer(openHandle, bytes, 0, bytesLength);
								downloadService.closeFile(openHandle);
							}
							if (bytesWritten != bytesLength) {
								throw new IOException();
							}
						} catch (RemoteException e) {
							// A failed remote call fails the chapter like a short write.
							throw new IOException(e);
						} finally {
							openHandle = -1;
						}
					}
				} catch (SecurityException e) {
					Fusion.syncForceTTS("您的手机不允许点明读书写外置存储卡,请使用内置存储卡下载!");
					// The path is cleared so a new one is built on the next attempt, and all
					// active records are paused. The record keeps the unwritten chapter as next.
					destinationPath = null;
					currentBook.setNextChapterIndex(currentBook.getNextChapterIndex() - 1);
					updateRecord(false, true);
					pauseAll();
					return;
				} catch (IOException e) {
					// With storage mounted, the needed space is estimated as title bytes plus
					// content bytes plus 2; for example, a 10-byte title and 5000-byte content
					// give 5012. A shortfall only adds a spoken warning. Either way the chapter is
					// rolled back and all downloads are paused.
					File storageRoot = findStorageRoot(NovelmakeService.this, destinationPath);
					// Unmounted storage only schedules a retry; the record stays active and
					// nothing is paused. Clearing currentId lets the wakeup's processNext reload
					// the record as last saved, so the chapter is fetched again.
					if (!Utility.isStorageMounted(NovelmakeService.this) || storageRoot == null) {
						currentId = -1;
						scheduleCheck(1000);
						Utility.log("Util_", "external media not mounted while writing destination file");
						return;
					}
					long spaceNeed = (title != null ? title.getBytes().length : 0) + content.getBytes().length + "\n\n".getBytes().length;
					long freeBytes = availableBytes(storageRoot);
					if (freeBytes < spaceNeed) {
						Fusion.syncForceTTS("内存空间不足");
						Log.d("insufficient space while writing destination file");
					}
					Utility.log("Util_", "eeeeeeeeeeeeee:"+e.getMessage());
					// The record keeps the unwritten chapter as next, so a resume writes it.
					currentBook.setNextChapterIndex(currentBook.getNextChapterIndex() - 1);
					updateRecord(false, true);
					pauseAll();
					return;
				}
				// A pause or removal meanwhile has cleared or replaced the current record; this
				// thread then leaves the new one alone.
				if (recordId != currentId) {
					return;
				}
				// Mid-book, progress is saved and the record stays current. On the last chapter,
				// status 200 is stored and currentId is cleared.
				if (currentBook.hasNext(NovelmakeService.this)) {
					updateRecord(false, false);
				} else {
					BookApplication.playDownloadCompleteSound();
					Fusion.syncForceTTS(bookTitle + "下载完成！");
					updateRecord(true, true);
				}
				// After completion the handler sees no next chapter and calls processNext, which
				// moves to the following record.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
}
