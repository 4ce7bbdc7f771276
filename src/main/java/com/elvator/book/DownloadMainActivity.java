/*
 * Shows a multi-level, list-driven download manager. The top level picks a status filter or opens
 * settings. For the chosen filter, reloadCursors queries two sources: file downloads through
 * BookDownloadQueue and novel records through RecordProvider. downloadListBuilder turns both into
 * rows. Tapping a row opens an operation level whose commands depend on that row's status. Each
 * command acts on recordDao or NovelmakeService, then exitIfEmpty re-queries and navigates. Two
 * content observers rebuild the list while it is shown. filterStatus, the cursors, the cached
 * column indices and the selected-item fields are shared, so filterStatus must be set before
 * reloadCursors runs.
 */
package com.elvator.book;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import app.ipc.ISystemOperation;

import com.github.junrar.rarfile.FileHeader;

import com.elvator.book.command.BookCommandItem;
import com.elvator.book.download.BookDownloadQueue;
import com.elvator.book.download.DownloadTable;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TipManager;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.BeanListItem;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Navigation is a stack of levels kept by ListTouchFormActivity: notifyNewLevelEnter pushes a
 * level and notifyBackToPreviousLevel pops it, while mCurrentLevel and mItemList always describe
 * the level on top.
 */
public class DownloadMainActivity extends ListTouchFormActivity {
	// SystemOptionService的接口
	private ISystemOperation downloadService;
	/**
	 * Created in onCreate with setShowAll(true). reloadCursors uses it for every file-download
	 * query, and the operation commands use it to pause, resume and remove downloads.
	 */
	private BookDownloadQueue recordDao;

	/**
	 * Replaced on each reloadCursors call, which closes the old cursor first. onDestroy closes the
	 * last one through closeCursors.
	 */
	private Cursor recordCursor;
	/**
	 * Left null when the failed filter (16) is active, so the failed list holds file downloads
	 * only.
	 */
	private Cursor novelCursor;

	/**
	 * Resolved once in onCreate from an include-all query. They are reused for every later
	 * recordCursor, so each query must return the same column layout.
	 */
	private int idColumnIndex;
	private int titleColumnIndex;
	private int statusColumnIndex;
	private int reasonColumnIndex;
	private int totalSizeColumnIndex;
	private int bytesSoFarColumnIndex;
	private int mediaTypeColumnIndex;
	private int lastModifiedColumnIndex;
	private int localUriColumnIndex;
	private int uriColumnIndex;

	/**
	 * Set from the tapped download row. operationListBuilder copies it into selectedFileItem or
	 * selectedNovelItem, and the commands compare selectedItem with selectedFileItem to pick which
	 * backend to call.
	 */
	private ListItem selectedItem;
	private FileDownloadItem selectedFileItem;
	private NovelDownloadItem selectedNovelItem;

	/**
	 * A long date format for entries older than today and a short time format for today's entries;
	 * formatLastModified chooses between them.
	 */
	private DateFormat dateFormat;
	private DateFormat timeFormat;

	// 和SystemOptionService进行service绑定的链接
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Stays non-null only while bound. The delete-with-file commands fall back to
			// File.delete when it is null.
			downloadService = ISystemOperation.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			downloadService = null;
		}
	};

	/**
	 * 导航条目列表
	 */
	private AdapterView.OnItemClickListener topLevelClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// At this level the rows come from the cmds array built in onCreate, so every row is a
			// CmdItem.
			CmdItem item = (CmdItem) mItemList.get(position);

			// Each list choice writes filterStatus before showDownloadList, because reloadCursors
			// reads it to pick both queries.
			switch (item.cmdStrId) {
			case R.string.downloadcompletes:
				filterStatus = 200;
				showDownloadList();
				break;
			case R.string.downloadings:
				// 192 equals neither 16 nor 200, so reloadCursors takes its last branch: file
				// filter 7 and novel rows with status<>200.
				filterStatus = 192;
				showDownloadList();
				break;
			case R.string.downloadfails:
				filterStatus = 16;
				showDownloadList();
				break;
			case R.string.download_setting:
				// The same settingsListBuilder fills both builder slots of the new level, so its
				// single row is rebuilt whenever the level is shown.
				com.elvator.common.ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, settingsClickListener, settingsListBuilder, settingsListBuilder);
				level.setStrings(getString(R.string.download_setting_level), getString(R.string.download_setting_level) + ",请选择您要设置的项目");
				notifyNewLevelEnter(DownloadMainActivity.this, level);
				break;
			}
		}
	};
	
	/**
	 * 构造设置级目录列表
	 */
	private ListTouchFormActivity.ItemListBuilder settingsListBuilder = new ListTouchFormActivity.ItemListBuilder() {
		@Override
		public void doSomethingWithItemList() {
			// Rebuilds the list from scratch. The one row shows the setting stored under the
			// package name, with BookDownloadQueue's default path passed along to getSetting.
			mItemList.clear();
			
			String pkgName = getPackageName();
			mItemList.add(new CmdItem(R.string.set_default_path, getString(R.string.set_default_path), 
					TipManager.getInstance().getSetting(pkgName, BookDownloadQueue.getDefaultDownloadPath(DownloadMainActivity.this, pkgName))));
		}
	};

	/**
	 * 设置级条目列表
	 */
	private AdapterView.OnItemClickListener settingsClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CmdItem item = (CmdItem) mItemList.get(position);

			switch (item.cmdStrId) {
			// 设置默认下载路径
			case R.string.set_default_path:
				Intent intent = new Intent(mContext, DownloadPathExplorer.class);
				// Request code 1 is the case that onActivityResult handles.
				startActivityForResult(intent,1);
				break;
			}
		}
	};
	
	/**
	 * 设置默认下载路径，启动下载路径管理器界面后，有结果返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// A result without an Intent skips all handling but is still passed to the superclass.
		if (data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {	
		case 1:     
			if (resultCode == RESULT_OK) { 
				
				// The directory chosen in DownloadPathExplorer, returned under the "changePath"
				// extra.
				String path = data.getStringExtra("changePath");
				
				// 外置存储卡可能不可写，所以先创建测试文件进行写入测试
				boolean isUseable = false;
				// The write test runs only when the helper service is absent. When it is
				// installed, the path is saved without testing.
				if (!NovelmakeService.isDownloadServiceInstalled(this)) {
					File testFile = new File(path + "/test.txt");
					 OutputStream os = null;
					try {
						// Opening the stream alone counts as writable, and nothing is written. The
						// finally block closes the stream and deletes test.txt whether or not it
						// opened.
						os = NovelmakeService.openOutputStream(this, testFile);
						isUseable = true;
					} catch (Exception e) {
						// 测试文件写入失败，不可使用
					} finally {
						// 关闭流然后删除测试文件
						try {
							if(os != null) {
								 os.close();
							}
						} catch (IOException e) {
						}

						testFile.delete();
					}
					// Returning here keeps the old setting and also skips super.onActivityResult.
					if (!isUseable) {
						TipManager.getInstance().showTip("设置失败,您的手机不允许点明读书写外置存储卡,请使用内置存储卡下载!");
						return;
					}
				}
				//保存路径并刷新界面             
				TipManager.getInstance().putSetting(getPackageName(), path); 
            	TipManager.getInstance().saveSettings();
            	TipManager.getInstance().showTip("设置成功");
            	settingsListBuilder.doSomethingWithItemList();
            	mListAdapter.notifyDataSetChanged();
			}               
			break;               
		default:               
			break;    
		}  
		super.onActivityResult(requestCode, resultCode, data);
	} 

	/**
	 * 构造下载任务列表
	 */
	private ListTouchFormActivity.ItemListBuilder downloadListBuilder = new ListTouchFormActivity.ItemListBuilder() {
		@Override
		public void doSomethingWithItemList() {
			// Rows are rebuilt from the cursors of the last reloadCursors call: file downloads
			// first, then novel records.
			mItemList.clear();
			if (recordCursor != null) {
				FileDownloadItem downloadItem;
				// On an empty cursor moveToFirst leaves it after the last row, so the loop body
				// never runs.
				recordCursor.moveToFirst();
				while (!recordCursor.isAfterLast()) {
					downloadItem = new FileDownloadItem(recordCursor.getInt(idColumnIndex),
							recordCursor.getString(titleColumnIndex),
							recordCursor.getInt(statusColumnIndex),
							recordCursor.getInt(reasonColumnIndex),
							recordCursor.getLong(totalSizeColumnIndex),
							recordCursor.getLong(bytesSoFarColumnIndex),
							recordCursor.getLong(lastModifiedColumnIndex),
							recordCursor.getString(localUriColumnIndex),
							recordCursor.getString(mediaTypeColumnIndex),
							recordCursor.getString(uriColumnIndex));
					
					mItemList.add(downloadItem);

					recordCursor.moveToNext();
				}
			}

			if (novelCursor != null) {
				NovelDownloadItem novelItem;
				novelCursor.moveToFirst();
				while (!novelCursor.isAfterLast()) {
					// NovelDownloadItem reads columns by position 0 to 5, so the novel query must
					// keep that column order.
					novelItem= new NovelDownloadItem(novelCursor);
					
					mItemList.add(novelItem);

					novelCursor.moveToNext();
				}
			}
		}
	};

	/**
	 * 下载任务列表点击回调
	 */
	private AdapterView.OnItemClickListener operationLevelClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the download rows that downloadListBuilder built for the
			// current level.
			selectedItem = mItemList.get(position);

			com.elvator.common.ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, operationClickListener, operationListBuilder, operationListBuilder);
			level.setStrings(getString(R.string.operateview), getString(R.string.operateview) + ", 该界面列出所有对下载任务的操作，选中并点击，对下载任务进行相应的操作");
			notifyNewLevelEnter(DownloadMainActivity.this, level);
		}
	};

	/**
	 * 下载任务操作
	 */
	private AdapterView.OnItemClickListener operationClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CmdItem item = (CmdItem) mItemList.get(position);
			Activity activity;
			String promptMsg;
			FullScreenDialog.onResultListener listener = null;

			switch (item.cmdStrId) {
			case R.string.pause_my_download:
				activity = DownloadMainActivity.this;
				promptMsg = "您确定要暂停下载任务吗？";
				listener = new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							// The identity check sends file rows to recordDao and novel rows to
							// NovelmakeService.
							if (selectedItem == selectedFileItem) {
								recordDao.pause(new long[]{selectedFileItem.downloadId});
							} else {
								NovelmakeService.pauseDownload(DownloadMainActivity.this, selectedNovelItem.downloadId);
							}
							
							exitIfEmpty();	
						}
					}
				};
				ConfirmDialog.open(activity, promptMsg, listener);
				break;
			case R.string.resume_my_download:
				// Unlike pause and delete, resume runs at once without a confirmation dialog.
				if (selectedItem == selectedFileItem) {
					recordDao.resume(new long[]{selectedFileItem.downloadId});
				} else {
					NovelmakeService.resumeDownload(DownloadMainActivity.this, selectedNovelItem.downloadId);
				}
				exitIfEmpty();	
				break;
			case R.string.readcontent:
				// File rows hold a file: URI string, which is turned into an absolute path. Novel
				// rows already store a plain path.
				String pathStr = selectedItem == selectedFileItem ? 
						new File(URI.create(selectedFileItem.localUri)).getAbsolutePath()
						: selectedNovelItem.localPath;
				
				Log.d("---open:" + pathStr);
				// This extension check is case-sensitive, so "book.ZIP" goes to openBook. Inside
				// extractTextFiles, any name that does not end in .zip (case-insensitive) is
				// opened as RAR.
				if(pathStr.endsWith(".zip") || pathStr.endsWith(".rar")) {
					extractTextFiles(new File(pathStr));
				} else {
					// 处理普通文件
					BookContentRead.openBook(DownloadMainActivity.this, pathStr);
				}
				break;
			case R.string.delete_my_download:
				activity = DownloadMainActivity.this;
				promptMsg = "您确定要删除下载任务吗？";
				listener = new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							if (selectedItem == selectedFileItem) {
								recordDao.remove(new long[]{selectedFileItem.downloadId});
							} else {
								// The null third argument here differs from the delete-with-file
								// case, which passes localPath.
								NovelmakeService.removeDownload(DownloadMainActivity.this, selectedNovelItem.downloadId, null);
							}
							
							//删除提示
							TipManager.getInstance().showTip("删除成功");
							
							exitIfEmpty();	
						}
					}
				};
				ConfirmDialog.open(activity, promptMsg, listener);
				break;
			case R.string.delete_my_download_and_file:
				activity = DownloadMainActivity.this;
				promptMsg = "您确定要删除下载任务和文件吗？";
				listener = new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							if (selectedItem == selectedFileItem) {
								recordDao.remove(new long[]{selectedFileItem.downloadId});
								
								File file = new File(URI.create(selectedFileItem.localUri));
								if (file.exists()) {
									boolean delOk = false;
									// Deletion goes through the bound service when connected and
									// through File.delete otherwise. A RemoteException leaves
									// delOk false.
									if (downloadService != null) {
										try {
											delOk = downloadService.deleteFile(file.getAbsolutePath());
										} catch (RemoteException e) {
										}
									} else {
										delOk = file.delete();
									}
									if (delOk) {
										String path = file.getAbsolutePath();
										// 同时删除媒体库中的记录
										getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												"_data=?", new String[]{path});
									}
								}
							} else {
								NovelmakeService.removeDownload(DownloadMainActivity.this, selectedNovelItem.downloadId, selectedNovelItem.localPath);
							}
							
							//删除提示
							TipManager.getInstance().showTip("删除成功");	

							exitIfEmpty();	
						}
					}
				};
				ConfirmDialog.open(activity, promptMsg, listener);
				break;
			case R.string.delete_all_running:
				activity = DownloadMainActivity.this;
				promptMsg = "您确定要删除所有正在下载任务吗？";
				listener = new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							// Clears running entries from both backends. The boolean flags passed
							// to clearDownloads differ per bulk command: (false, false) here.
							recordDao.removeAllRunning(getPackageName());
							NovelmakeService.clearDownloads(DownloadMainActivity.this, false, false);
							
							//删除提示
							TipManager.getInstance().showTip("删除成功");
					
							exitIfEmpty();	
						}
					}
				};
				ConfirmDialog.open(activity, promptMsg, listener);
				break;
			case R.string.delete_all_successful:
				activity = DownloadMainActivity.this;
				promptMsg = "您确定要删除所有下载成功任务吗？";
				listener = new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							recordDao.removeAllSuccessful(getPackageName());
							NovelmakeService.clearDownloads(DownloadMainActivity.this, true, false);
							
							//删除提示
							TipManager.getInstance().showTip("删除成功");
					
							exitIfEmpty();	
						}
					}
				};
				ConfirmDialog.open(activity, promptMsg, listener);
				break;
			case R.string.delete_all_fail:
				activity = DownloadMainActivity.this;
				promptMsg = "您确定要删除所有下载失败任务吗？";
				listener = new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							// Only recordDao is cleared here. Failed novel records are not shown
							// anyway, because novelCursor is null under the failed filter.
							recordDao.removeAllFailed(getPackageName());
													
							//删除提示
							TipManager.getInstance().showTip("删除成功");
					
							exitIfEmpty();	
						}
					}
				};
				ConfirmDialog.open(activity, promptMsg, listener);
				break;
			case R.string.delete_all_successful_and_file:
				activity = DownloadMainActivity.this;
				promptMsg = "您确定要删除下载成功任务和文件吗？";
				listener = new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (result) {							
							// The successful files are listed and deleted first, because
							// removeAllSuccessful below drops the rows that hold their local_uri.
							BookDownloadQueue.DownloadQuery query = new BookDownloadQueue.DownloadQuery();
							query.setPackageName(getPackageName());
							query.setStatusFilter(8);
							Cursor cursor = recordDao.query(query);
							if (cursor != null) {	
								if (cursor.getCount() > 0) {
									boolean delOk = false; 
									// The column is looked up on this new cursor instead of
									// reusing localUriColumnIndex.
									final int uriColumn = cursor.getColumnIndexOrThrow("local_uri");
									cursor.moveToFirst();
									while (!cursor.isAfterLast()) {
										String fileName = cursor.getString(uriColumn);
										File file = new File(URI.create(fileName));
							
										delOk = false;
										if (downloadService != null) {
											try {
												delOk = downloadService.deleteFile(file.getAbsolutePath());
											} catch (RemoteException e) {
											}
										} else {
											delOk = file.delete();
										}
										if (delOk) {
											String path = file.getAbsolutePath();
											// 同时删除媒体库中的记录
											getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													"_data=?", new String[]{path});
										}
							
										cursor.moveToNext();
									}
								}
								
								cursor.close();
							}
							
							recordDao.removeAllSuccessful(getPackageName());
							
							// The flags (true, true) here, against (true, false) for records-only
							// deletion, are the only difference on the novel side.
							NovelmakeService.clearDownloads(DownloadMainActivity.this, true, true);
							
							//删除提示
							TipManager.getInstance().showTip("删除成功");
					
							exitIfEmpty();	
						}
					}
				};
				ConfirmDialog.open(activity, promptMsg, listener);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The added separator
	 * stops sibling matches: for folder /sd/books, file /sd/books2/a.txt fails against base
	 * "/sd/books/".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 解压压缩包中的txt文件，并打开第一个提取出的文件
	 * @param arcFile 压缩包
	 */
	private void extractTextFiles(final File arcFile) {
		// Runs the extraction in an AsyncTaskDialog titled "提取书籍". doInBackground returns 200 only
		// when at least one .txt file was written and -1 otherwise, and onSuccess opens the first
		// extracted file.
		AsyncTaskDialog.open(this, null, "提取书籍", new IAsyncTask() {
			// Holds the written files in archive order. onSuccess reads index 0, so it depends on
			// the 200 result meaning the list is non-empty.
			private final List<File> outFiles = new ArrayList<File>();

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				// The lower-cased name picks the format. Any name that is not .zip is read as RAR.
				if (arcFile.getAbsolutePath().toLowerCase().endsWith(".zip")) {
					final byte[] buf = new byte[2048];
					net.lingala.zip4j.core.ZipFile zipArc = null;
					net.lingala.zip4j.io.ZipInputStream zis = null;
					FileOutputStream fos = null;
					try {
						zipArc = new net.lingala.zip4j.core.ZipFile(arcFile);
						for (Object entry : zipArc.getFileHeaders()) {
							net.lingala.zip4j.model.FileHeader header = (net.lingala.zip4j.model.FileHeader) entry;
							if (header.isDirectory()) {
								continue;
							}
							// The previous entry's stream, read or skipped, is closed first.
							if (zis != null) {
								zis.close(true);
							}
							zis = zipArc.getInputStream(header);
							String name = header.getFileName();
							// Only .txt entries are extracted. Locale.ENGLISH keeps lower-casing
							// independent of the device locale.
							if (name.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
								// The entry's own subpath is kept under the archive's folder. For
								// example, /sd/a.zip with entry "vol1/b.txt" gives /sd/vol1/b.txt.
								File outFile = new File(arcFile.getParent(), name);
								// Entries that resolve outside the archive's folder, such as
								// "../x.txt", are skipped.
								if (!isInsideFolder(arcFile.getAbsoluteFile().getParentFile(), outFile)) {
									continue;
								}
								outFile.getParentFile().mkdirs();

								fos = new FileOutputStream(outFile);
								int bytesRead;
								// Copies 2048-byte chunks until read returns 0 or less.
								while ((bytesRead = zis.read(buf)) > 0) {
									fos.write(buf, 0, bytesRead);
								}
								fos.flush();
								fos.close();

								outFiles.add(outFile);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (zis != null) {
								zis.close();
							}
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					com.github.junrar.Archive rarArc = null;
					FileOutputStream fos = null;
					try {
						rarArc = new com.github.junrar.Archive(arcFile);
						for (FileHeader header : rarArc.getFileHeaders()) {
							String name = header.getFileNameW().trim();
							// When the name from getFileNameW() contains no Chinese characters, the name from
							// getFileNameString() is used instead.
							if (!OneShotAlarm.containsChinese(name)) {
								name = header.getFileNameString().trim();
							}
							if (!header.isDirectory() 
									&& name.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
								// The same placement and containment rules as the ZIP branch apply
								// to RAR entries.
								File outFile = new File(arcFile.getParent(), name);
								if (!isInsideFolder(arcFile.getAbsoluteFile().getParentFile(), outFile)) {
									continue;
								}
								outFile.getParentFile().mkdirs();

								fos = new FileOutputStream(outFile);
								rarArc.extractFile(header, fos);
								fos.flush();
								fos.close();

								outFiles.add(outFile);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Covers an exception thrown mid-entry. Closing a FileOutputStream that
						// was already closed has no effect.
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (rarArc != null) {
							try {
								rarArc.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// An archive with no .txt entries, or one that failed before any write, yields -1.
				return outFiles.isEmpty() ? -1 : 200;
			}

			@Override
			public boolean onFail(int code) {
				return false;
			}

			@Override
			public boolean onSuccess() {
				String extFile = outFiles.get(0).getAbsolutePath();
				BookContentRead.openBook(DownloadMainActivity.this, extFile);
				
				return false;
			}

			@Override
			public void onCanceled() {
			}

		});
	}

	/**
	 * 下载任务操作
	 */
	private ListTouchFormActivity.ItemListBuilder operationListBuilder = new ListTouchFormActivity.ItemListBuilder() {
		@Override
		public void doSomethingWithItemList() {
			// Runs each time the operation level is built, and sets selectedFileItem or
			// selectedNovelItem from selectedItem.
			mItemList.clear();

			if (selectedItem instanceof FileDownloadItem) {
				selectedFileItem = (FileDownloadItem) selectedItem;
				// File status 1 or 2 offers pause, 4 offers resume, 8 offers read and delete
				// variants, and 16 offers delete only. Any other value leaves the list empty, and
				// onResume then steps back.
				switch (selectedFileItem.status) {
				case 1:
				case 2:
					mItemList.add(new CmdItem(R.string.pause_my_download, getString(R.string.pause_my_download)));
					mItemList.add(new CmdItem(R.string.delete_my_download, getString(R.string.delete_my_download)));
					mItemList.add(new CmdItem(R.string.delete_all_running, getString(R.string.delete_all_running)));
					break;
				case 4:
					mItemList.add(new CmdItem(R.string.resume_my_download, getString(R.string.resume_my_download)));
					mItemList.add(new CmdItem(R.string.delete_my_download, getString(R.string.delete_my_download)));
					mItemList.add(new CmdItem(R.string.delete_all_running, getString(R.string.delete_all_running)));
					break;
				case 8:
					mItemList.add(new BookCommandItem(R.string.readcontent, DownloadMainActivity.this));
					mItemList.add(new CmdItem(R.string.delete_my_download, getString(R.string.delete_my_download)));
					mItemList.add(new CmdItem(R.string.delete_my_download_and_file, getString(R.string.delete_my_download_and_file)));
					mItemList.add(new CmdItem(R.string.delete_all_successful, getString(R.string.delete_all_successful)));
					mItemList.add(new CmdItem(R.string.delete_all_successful_and_file, getString(R.string.delete_all_successful_and_file)));
					break;
				case 16:
					mItemList.add(new CmdItem(R.string.delete_my_download, getString(R.string.delete_my_download)));
					mItemList.add(new CmdItem(R.string.delete_all_fail, getString(R.string.delete_all_fail)));
					break;
				}
			} else if (selectedItem instanceof NovelDownloadItem) {
				selectedNovelItem = (NovelDownloadItem) selectedItem;
				// A novel at 200 gets the completed options and one at 193 gets resume. Any other
				// status gets pause.
				switch (selectedNovelItem.status) {
				case 200:
					mItemList.add(new BookCommandItem(R.string.readcontent, DownloadMainActivity.this));
					mItemList.add(new CmdItem(R.string.delete_my_download, getString(R.string.delete_my_download)));
					mItemList.add(new CmdItem(R.string.delete_my_download_and_file, getString(R.string.delete_my_download_and_file)));
					mItemList.add(new CmdItem(R.string.delete_all_successful, getString(R.string.delete_all_successful)));
					mItemList.add(new CmdItem(R.string.delete_all_successful_and_file, getString(R.string.delete_all_successful_and_file)));
					break;
				case 193:
					mItemList.add(new CmdItem(R.string.resume_my_download, getString(R.string.resume_my_download)));
					mItemList.add(new CmdItem(R.string.delete_my_download, getString(R.string.delete_my_download)));
					mItemList.add(new CmdItem(R.string.delete_all_running, getString(R.string.delete_all_running)));	
					break;
				default:
					mItemList.add(new CmdItem(R.string.pause_my_download, getString(R.string.pause_my_download)));
					mItemList.add(new CmdItem(R.string.delete_my_download, getString(R.string.delete_my_download)));
					mItemList.add(new CmdItem(R.string.delete_all_running, getString(R.string.delete_all_running)));
					break;
				}
			}
		}
	};

	/**
	 * Starts at 16. It is set by the top-level clicks and read by reloadCursors, showDownloadList
	 * and downloadObserver.
	 */
	private int filterStatus = 16;
	/**
	 * The Handler is created on the thread that builds the activity, and onChange is delivered
	 * there. It acts only while a download list is shown, which it detects from the type of the
	 * first row.
	 */
	private ContentObserver downloadObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (!mItemList.isEmpty()
					&& (mItemList.get(0) instanceof FileDownloadItem
					|| mItemList.get(0) instanceof NovelDownloadItem)) {
			    	reloadCursors();

			    	// No records left means stepping back a level. Otherwise the list is rebuilt
			    	// for the in-progress filter, where progress keeps changing, or when the row
			    	// count differs. For example, a completed list of 3 rows with 3 records is
			    	// left as it is.
			    	int downloadCount = countDownloads();
			    	if (downloadCount == 0) {
			    		// 没有下载任务了，返回上级页面
			    		notifyBackToPreviousLevel(DownloadMainActivity.this);
			    	} else if ((filterStatus != 200 && filterStatus != 16)
			    			|| mItemList.size() != downloadCount) {
			    		downloadListBuilder.doSomethingWithItemList();
			    		mListAdapter.notifyDataSetChanged();
			    	}
			    }
		}
	};

	private ContentObserver novelObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d("-----onChange with uri =============");
			// Novel record changes reuse the same refresh logic as file downloads.
			downloadObserver.onChange(selfChange);
		}
	};

	@Override
	public void onBackPressed() {
		// Only at the top level does Back close the activity; deeper levels pop one level.
		if (mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (NovelmakeService.isDownloadServiceInstalled(this)) {
			// The service is bound by action name in the helper's package, and only on devices where
			// NovelmakeService reports a system service.
			Intent intent = new Intent("com.elvator.SystemOptionService").setPackage(NovelmakeService.SYSTEM_OPTION_PACKAGE);
			// Bound only when the helper service is installed; onDestroy unbinds it without
			// checking this condition.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		recordDao = new BookDownloadQueue(getContentResolver(), getPackageName());
		recordDao.setShowAll(true);

		BookDownloadQueue.DownloadQuery query = new BookDownloadQueue.DownloadQuery();
		// This include-all query exists only to resolve the column indices, and its cursor is
		// closed right after.
		query.setIncludeAll(true);
		query.orderBy("last_modified_timestamp", 2);
		recordCursor = recordDao.query(query);

		dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

		if (recordCursor != null) {
			idColumnIndex = recordCursor.getColumnIndexOrThrow("_id");
			titleColumnIndex = recordCursor.getColumnIndexOrThrow("title");
			statusColumnIndex = recordCursor.getColumnIndexOrThrow("status");
			reasonColumnIndex = recordCursor.getColumnIndexOrThrow("reason");
			totalSizeColumnIndex = recordCursor.getColumnIndexOrThrow("total_size");
			bytesSoFarColumnIndex = recordCursor.getColumnIndexOrThrow("bytes_so_far");
			mediaTypeColumnIndex = recordCursor.getColumnIndexOrThrow("media_type");
			lastModifiedColumnIndex = recordCursor.getColumnIndexOrThrow("last_modified_timestamp");
			localUriColumnIndex = recordCursor.getColumnIndexOrThrow("local_uri");
			uriColumnIndex = recordCursor.getColumnIndexOrThrow("uri");

			recordCursor.close();
		}

		// Passing true also reports changes to descendant URIs, such as individual download rows.
		getContentResolver().registerContentObserver(DownloadTable.CONTENT_URI, true, downloadObserver);
		getContentResolver().registerContentObserver(RecordProvider.novelMakesUri, true, novelObserver);

		// 构造顶级目录
		int[] cmds = { R.string.downloadcompletes,
				R.string.downloadings,
				R.string.downloadfails,
				R.string.download_setting };

		// The top level has no builders, so its rows come from the cmds array alone.
		com.elvator.common.ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(cmds, topLevelClickListener, null, null);
		level.setStrings(getString(R.string.main_activity), getString(R.string.main_activity) + ",包括已下载任务、正在下载任务、下载失败任务、下载设置4个选项,选中并点击,察看下载任务或设置下载管理");

		notifyNewLevelEnter(this, level);
	}

	@Override
	protected void onDestroy() {
		try {
			// The service is bound only when NovelmakeService.isDownloadServiceInstalled was true, and
			// unbinding a connection that was never bound throws. That exception is ignored.
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		closeCursors();
		getContentResolver().unregisterContentObserver(downloadObserver);
		getContentResolver().unregisterContentObserver(novelObserver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Steps back when a deeper level has emptied, for example after downloads finished while
		// another screen was open.
		if (mCurrentLevel > 1 && mItemList.size() == 0) {
			notifyBackToPreviousLevel(this);
		}
	}

	private void closeCursors() {
		if (recordCursor != null && !recordCursor.isClosed()) {
			recordCursor.close();
		}
		if (novelCursor != null && !novelCursor.isClosed()) {
			novelCursor.close();
		}
	}

	/**
	 * 下载过的书籍列表
	 */
	private void showDownloadList() {
		// Queries before counting, so the level opens only when the current filter matches at
		// least one record; otherwise the tip names the empty filter.
		reloadCursors();

		if (countDownloads() > 0) {
			com.elvator.common.ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, operationLevelClickListener, downloadListBuilder, downloadListBuilder);
			level.setStrings(this.getString(R.string.download_list_level), this.getString(R.string.download_list_level) + ",包含所有相关的下载项，选中并点击，对该任务进行操作");
			notifyNewLevelEnter(this, level);
		} else {
			if (filterStatus == 16) {
				TipManager.getInstance().showTip("没有下载失败任务");
			} else if (filterStatus == 200) {
				TipManager.getInstance().showTip("没有已下载任务");
			} else {
				TipManager.getInstance().showTip("没有正在下载任务");
			}
		}
	}

	/**
	 * Midnight of the current day in the default time zone.
	 */
	private Date getTodayStart() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc.getTime();
	}

	private int countDownloads() {
		int count = 0;
		// Sums both cursors; a null cursor counts as zero.
		if (recordCursor != null) {
			count += recordCursor.getCount();
		}
		if (novelCursor != null) {
			count += novelCursor.getCount();
		}
		return count;
	}

	private void exitIfEmpty() {
		// 执行操作后，查看操作队列是否为空，为空时返回上级界面
		reloadCursors();

		int downloadCount = countDownloads();
    	if (downloadCount > 0) {
    		// 执行操作后，返回上级界面
    		notifyBackToPreviousLevel(DownloadMainActivity.this);
    	} else {
    		if (mCurrentLevel > 2) {
    			// 执行操作后，结果列表为空时，返回第二级界面
    			notifyBackToPreviousLevel(DownloadMainActivity.this, 2);
    		} else {
    			// 执行操作后，没有下载任务了，返回上级页面，并语音提示
    			TipManager.getInstance().speakTip("没有下载任务了");
    			finish();
    		}
    	}
	}

	/**
	 * Entries from before today's midnight show a long date; entries from today show only the
	 * short time.
	 */
	private String formatLastModified(long lastModified) {
		Date lastDay = new Date(lastModified);
		return lastDay.before(getTodayStart()) ? dateFormat.format(lastDay)
				: timeFormat.format(lastDay);
	}
	
	private void reloadCursors() {
		// Old cursors are closed first so that replacing them does not leave them open.
		closeCursors();

		BookDownloadQueue.DownloadQuery query = new BookDownloadQueue.DownloadQuery();
		query.setPackageName(getPackageName());
		// Filter 16 gives file status 16 and no novel rows. Filter 200 gives file status 8 and
		// novels with status=200. Anything else gives file status 7 and novels with status<>200.
		if (filterStatus == 16) {
			query.setStatusFilter(16);
			novelCursor = null;
		} else if (filterStatus == 200) {
			query.setStatusFilter(8);
			novelCursor = getContentResolver().query(
					RecordProvider.novelMakesUri, null, "status=200",
					null, null);
		} else {
			query.setStatusFilter(7);
			novelCursor = getContentResolver().query(
					RecordProvider.novelMakesUri, null, "status<>200",
					null, null);
		}
		// 按最后修改时间排序
		query.orderBy("last_modified_timestamp", 2);
		recordCursor = recordDao.query(query);
	}

	/**
	 * A snapshot of one file-download row. It is not updated later; observers rebuild the rows
	 * instead.
	 */
	private class FileDownloadItem extends CmdItem {
		public int downloadId;
		public String title;
		public String localUri;
		public int status;
		public long totalSize;
		public long bytesSoFar;
		public long lastModified;

		public FileDownloadItem(int id, String title, int status, int reason,
				long totalSize, long bytesSoFar, long lastModified, String localUri,
				String mimeType, String uri) {
			super();
			downloadId = id;
			this.title = title;
			this.status = status;
			this.totalSize = totalSize;
			this.bytesSoFar = bytesSoFar;
			this.lastModified = lastModified;
			this.localUri = localUri;
		}

		@Override
		protected String getDescription() {
			// Shows the status text, the percent from getProgressPercent and the formatted
			// modification time.
			return getStatus() + "   "
					+ getProgressPercent(totalSize, bytesSoFar) + "%   "
					+ formatLastModified(lastModified);
		}

		@Override
		protected String getItem() {
			return (title == null || title.length() <= 0) ? "<未知文件>" : title + "--"
					+ FileSizeUtil.formatSize(DownloadMainActivity.this, totalSize);
		}

		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();

			sb.append(title);
			sb.append(",[n2]文件大小:");
			sb.append(FileSizeUtil.formatSize(DownloadMainActivity.this, totalSize));
			sb.append(",");
			sb.append(getStatus());

			// Status 8 leaves out the percent from the spoken text.
			if (status != 8) {
				sb.append(",已下载");
				sb.append(getProgressPercent(totalSize, bytesSoFar));
				sb.append("%");
			}

			sb.append(",下载时间:");
			sb.append(formatLastModified(lastModified));

			return sb.toString();
		}

		/**
		 * Codes other than 1, 2, 4, 8 and 16 return null.
		 */
		public String getStatus() {
			int resId;
			switch (status) {
			case 1:
			case 2:
				resId = R.string.download_downloading_status;
				break;
			case 4:
				resId = R.string.download_pause_status;
				break;
			case 8:
				resId = R.string.download_finish_status;
				break;
			case 16:
				resId = R.string.download_failed_status;
				break;
			default:
				return null;
			}
			return DownloadMainActivity.this.getString(resId);
		}
	}

	/**
	 * 下载进度百分比
	 */
	public int getProgressPercent(long totalSize, long bytesSoFar) {
		// A non-positive size returns 0, which avoids division by zero. For example, 512 of 2048
		// bytes gives 25. The multiply is done in long, and the result is truncated.
		if (totalSize <= 0) {
			return 0;
		}
		return (int) ((bytesSoFar * 100) / totalSize);
	}

	/**
	 * Built from a novel-record cursor row whose columns are id, JSON, class name, title, status
	 * and local path, in that order.
	 */
	private class NovelDownloadItem extends BeanListItem {
		private int downloadId;

		private NetNovelRead novelRead;
		private String localPath;
		private String title;
		private int status;

		public NovelDownloadItem(Cursor cursor) {
			super();
			downloadId = cursor.getInt(0);
			String objectJson = cursor.getString(1);
			String className = cursor.getString(2);
			try {
				// Deserializes column 1 into the class named in column 2. A ClassNotFoundException
				// leaves novelRead null.
				novelRead = (NetNovelRead) com.alibaba.fastjson.JSON.parseObject(objectJson, Class.forName(className));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			title = cursor.getString(3);
			status = cursor.getInt(4);
			localPath = cursor.getString(5);
		}

		private String getProgressText() {
			int progressPercent = 0;
			// A zero total or zero current index shows "0%". For example, chapter 30 of 120 gives
			// "25% (已下载30章)".
			if (novelRead.getChapterTotalCount() != 0
					&& novelRead.getCurChapterIndex() != 0) {
				progressPercent = (novelRead.getCurChapterIndex() * 100)
						/ novelRead.getChapterTotalCount();
				return String.valueOf(progressPercent) + "%"
						+ " (已下载"
						+ String.valueOf(novelRead.getCurChapterIndex()) + "章)";
			} else {
				return "0%";
			}
		}

		@Override
		protected String getDescription() {
			// 193 shows as paused and 200 as complete. Every other status shows as downloading
			// with chapter progress.
			if (status == 193) {
				return "暂停 " + getProgressText();
			} else if (status == 200) {
				return "下载完成 100%";
			} else {
				return "正在下载 " + getProgressText();
			}
		}

		@Override
		protected String getItem() {
			return title;
		}

		@Override
		protected String getSpeakString() {
			return getItem() + "," + getDescription();
		}
	}

}
