/*
 * Lets the user browse storage volumes and folders, and pick, open or import files, with the
 * behaviour chosen by the "InvokeType" intent extra. Mode 1 lists audio files, mode 2 opens books
 * or extracts archives, mode 3 lists files with a given suffix, mode 4 lists VCF files, and modes
 * 1, 3 and 4 return the clicked path to the caller. Mode 5 imports books that are not yet in
 * table_books into book sets. Each screen is a FormLevel that pairs a click listener with a loader
 * that refills the shared mItemList. Multi-select state sits in static fields read by FileItem.
 * Imports run on background threads and finish the activity through messageHandler.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import app.storage.StorageUtils;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import com.elvator.common.CmdItem;
import com.elvator.common.FeedbackUtil;
import com.elvator.common.FormatUtil;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TipManager;
import com.elvator.common.gesture.GestureManager;
import com.elvator.common.gesture.GestureState;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class FileExplorer extends ListTouchFormActivity {

	/**
	 * Read from the "InvokeType" extra, defaulting to 0, which makes onCreate cancel and finish.
	 * Values 1 to 5 decide which files BookFileFilter accepts and what a click on a file does.
	 */
	int invokeType;
	
	// 存储卡列表
	ListTouchFormActivity.ItemListLoader storageItemsLoader = new ListTouchFormActivity.ItemListLoader() {
		// Root-level loader: one FileItem per usable storage volume, followed by the search
		// commands in the book modes.
		@SuppressLint("NewApi")
		@Override
		public void doSomethingWithItemList() {
			// mItemList is shared by every level, so each loader clears it before refilling.
			mItemList.clear();
			String[] volpaths = StorageUtils.getVolumePaths(FileExplorer.this, false);
			
			int j = 1;
			for(String path : volpaths) {
				File f = new File(path);
				// Volumes that are missing or report zero total space are skipped, and j counts
				// only kept volumes. If the second of three paths is absent, the third is labelled
				// 存储卡2.
				if (f.exists() && f.getTotalSpace() > 0) { 
					mItemList.add(new FileItem(f, "存储卡" + j));
					j++;
				}
			}
			
			// Only book modes 2 and 5 get the search commands. Their string resource ids double as
			// command ids in itemClickListener.
			if(invokeType == 2 ||
					invokeType == 5) {
				mItemList.add(new CmdItem(R.string.search_books, getString(R.string.search_books)));
				mItemList.add(new CmdItem(R.string.all_books, 
						getString(R.string.all_books)));
			}

		}
	};

	
	/**
	 * 文件扩展名（仅在InvokeType为3时使用）
	 */
	String suffix = null;
	
	/**
	 * Kept so clicks can be refused while a search is pending or running, and so onBackPressed can
	 * cancel it.
	 */
	private SearchBooksTask searchTask = null;
	/**
	 * Filled by SearchBooksTask.onPostExecute and read later by searchResultLoader. The list
	 * object is reused across searches.
	 */
	private ArrayList<String> searchResults = null;

	ListTouchFormActivity.ItemListLoader searchResultLoader = new ListTouchFormActivity.ItemListLoader() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			// Search results open in single-select mode.
			multiSelectMode = false;

			for(String path : searchResults) {
				mItemList.add(new FileItem(new File(path)));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BookSpeaker.bindSpeakService(this);
		
		Intent intent = getIntent();
		// A missing extra yields 0, which is rejected below.
		invokeType = intent.getIntExtra("InvokeType", 0);
		
		if (invokeType == 3) { // 获取文件类型
			// Mode 3 needs this suffix. BookFileFilter matches it against the lowercased file name
			// with endsWith. For example ".txt" matches "A.TXT", while ".TXT" matches nothing.
			suffix = intent.getStringExtra("Suffix");
			if (suffix == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}

		if (invokeType == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		mListView.setLongClickable(true);
		// The handler registered under gesture id 23 toggles multi-select; toggleMultiSelectMode
		// itself ignores the call outside mode 5 or at the root level.
		mListView.setGestureHandler(23, new GestureManager.GestureHandler() {

			@Override
			public void onTouchActionPerformed(MotionEvent event,
					GestureState.GestureEvent resultType) {
				toggleMultiSelectMode();
			}
			
		});
		
		// The handler registered under gesture id 4 opens the import choices, but only while
		// multi-select is on.
		mListView.setGestureHandler(4, new GestureManager.GestureHandler() {

			@Override
			public void onTouchActionPerformed(MotionEvent event,
					GestureState.GestureEvent resultType) {
				if(multiSelectMode) {
					showImportMenu();
				}
			}
			
		});
		
		// The root level uses storageItemsLoader in both loader slots, and itemClickListener for
		// clicks.
		FormLevel fileExplorerList = new FormLevel(null, itemClickListener, storageItemsLoader,storageItemsLoader);

		// Mode 3 sets no help strings at the root.
		switch(invokeType) {
		case 2:
			fileExplorerList.setStrings("", getString(R.string.bookfilelist_w) +
					"，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");
			break;
		case 1:
			fileExplorerList.setStrings("", getString(R.string.musicfilelist_w) + 
					"，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");
			break;
		case 4:
			fileExplorerList.setStrings("VCF文件查找界面",
					"VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
			break;
		case 5:
			fileExplorerList.setStrings("", getString(R.string.bookfilelist_w) +
					"，该界面是个列表界面，列出了目录下的所有书目，选中要导入的图书导入");
			break;
		}
		
		this.notifyNewLevelEnter(this, fileExplorerList);
	}
	
	/**
	 * Loader for one directory level. It lists entries accepted by BookFileFilter, puts
	 * directories first, sorts the rest by name, and resets the multi-select state.
	 */
	private class DirectoryListing implements ListTouchFormActivity.ItemListLoader {
		private File directory = null;
		
		private DirectoryListing(File directory) {
			super();
			this.directory = directory;
		}

		/**
		 * A Collator for Locale.CHINA orders Chinese names by that locale's collation rules rather
		 * than by code point.
		 */
		private Collator collator = Collator.getInstance(Locale.CHINA);
		/**
		 * 拼音比较
		 */
		private int compareNames(String name1, String name2) {
			return collator.compare(name1, name2);
		}
		
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			multiSelectMode = false;
			selectedCount = 0;
			
			// listFiles returns null when the path is not a readable directory. The level then
			// stays empty.
			File[] files = directory.listFiles(new BookFileFilter());
			if(files != null && files.length > 0) {
				// Arrays.asList is backed by the array, so sorting it in place is allowed.
				List<File> fileList = Arrays.asList(files);
				Collections.sort(fileList, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						// 目录排在文件前面，其余按名字排序
						if (f1.isDirectory() && f2.isFile())
							return -1; 
						if (f1.isFile() && f2.isDirectory())
							return 1;

						// Reached when both entries are directories or both are files. For
						// example, a folder "z" still sorts before a file "a.txt".
						return compareNames(f1.getName(), f2.getName());
					}
				});
				
				for(File file : fileList) {
					mItemList.add(new FileItem(file));
				}
			}
		}
		
	}
	
	/**
	 * Handles clicks on the storage, directory, search-result and extracted-file levels.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 正在搜索图书,请稍后
			if(searchTask != null && 
					searchTask.getStatus() != AsyncTask.Status.FINISHED) {
				TipManager.getInstance().announce("正在搜索书籍,请稍后");
				return;
			}

			// Command rows (search, select all) are CmdItems; every other row on these levels is a
			// FileItem.
			ListItem item = mItemList.get(position);
			if( item instanceof CmdItem) {
				switch(((CmdItem)item).cmdStrId) {
				case R.string.all_books:
					// A null query becomes an empty keyword in SearchBooksTask, which matches
					// every indexed txt, pdf or doc path.
					startSearch(null);
					return;
				case R.string.search_books:
					InputDialog.openInput(FileExplorer.this, "请输入文件名", null, null, 1, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
						@Override
						public void onInput(String value) {
							startSearch(value);
						}
					});
					// After break, notifyDataSetChanged still runs while the input dialog is open.
					break;

				// Index 0 holds the select-all header that toggleMultiSelectMode inserts, so the
				// header is swapped in place to its opposite command.
				case R.string.quit_select_all:
					for(ListItem li : mItemList) {
						if(li instanceof FileItem) {
							((FileItem)li).selected = false;
						}
					}

					mItemList.set(0, new CmdItem(R.string.select_all, getString(R.string.select_all)));
					selectedCount = 0;
					TipManager.getInstance().speak("已取消全部选中");

					break;

				// The count is rebuilt from zero, and only regular files are marked, so
				// directories never count as selected.
				case R.string.select_all:
					selectedCount = 0;
					for(ListItem li : mItemList) {
						if(li instanceof FileItem) {
							FileItem fi = (FileItem) li;
							if (fi.file.isFile()) {
								fi.selected = true;
								selectedCount++;
							}
						}
					}

					mItemList.set(0, new CmdItem(R.string.quit_select_all, getString(R.string.quit_select_all)));
					TipManager.getInstance().speak("已全部选中");

					break;
				}
				mListAdapter.notifyDataSetChanged();
				return;
			}

			FileItem fi = (FileItem) mItemList.get(position);

			if (fi.file.isDirectory()) {
				// The directory is listed once here just to check for matching entries. Empty or
				// unreadable folders are announced instead of being entered.
				File[] files = fi.file.listFiles(new BookFileFilter());
				if(files != null && files.length > 0) {
					TipManager.getInstance().speak("进入");

					// The same DirectoryListing serves as both loaders, like the root level.
					DirectoryListing listing = new DirectoryListing(fi.file);
					FormLevel target = new FormLevel(null, itemClickListener, listing, listing);
					switch(invokeType) {
					case 2:
					case 5:
						target.setStrings("", getString(R.string.bookfilelist_w) +
								"，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");
						break;
					case 1:
						target.setStrings("", getString(R.string.musicfilelist_w) + 
								"，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");
						break;
					case 4:
						target.setStrings("VCF文件查找界面",
								"VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
						break;
					}
					notifyNewLevelEnter(FileExplorer.this, target);

					postOnCreate();
				} else {
					TipManager.getInstance().speak("此目录下没有文件");
				}
			} else {
				// In mode 5, a click in multi-select only toggles the file. Otherwise that one
				// file becomes the whole selection and the new-set or existing-set choice opens.
				if(invokeType == 5) {
					if(multiSelectMode) {
						fi.toggleSelected();
						mListAdapter.notifyDataSetChanged();
					} else {
						selectedItems.clear();
						selectedItems.add(fi);
						
						FormLevel ex = new FormLevel(new int[] {R.string.import_newbookset, R.string.import_existbookset},
								bookSetActionListener,
								null, null);
						ex.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w) + 
								", 该界面是个列表界面, 列出了不同的导入图书方式，选中并点击，进行不同的导入操作");
						notifyNewLevelEnter(FileExplorer.this, ex);
					}
				} else if (invokeType == 2) {
					String fileName = fi.file.getAbsolutePath();

					// Archives go through extraction. Other books open directly, and their folder
					// is remembered as the last search folder.
					if(FileItem.isArchiveFile(fileName)) {
						extractBooks(fi.file);
					} else {
						String dirPath = new File(fileName).getParent(); //目录路径
						if(dirPath != null) {
							BookApplication.getInstance().setLastSearchFolder(dirPath);
						}

						BookContentRead.openBook(FileExplorer.this, fileName);
					}
				} else {
					// Modes 1, 3 and 4 hand the absolute path back as "FilePathName" with
					// RESULT_OK and close.
					String fileName = fi.file.getAbsolutePath();

					Intent intent = new Intent();
					intent.putExtra("FilePathName", fileName);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	};

	/**
	 * Pulls .txt entries out of a .zip or .rar on an AsyncTaskDialog. Each entry is written under
	 * the archive's own folder, keeping its relative path. One extracted book opens at once;
	 * several are listed in a new level.
	 */
	private void extractBooks(final File archiveFile) {

		AsyncTaskDialog.open(this, null, "提取书籍", new IAsyncTask() {
			private final List<File> extractedFiles = new ArrayList<File>();
			
			@Override
			public Integer doInBackground(AsyncTaskDialog ad) {
				// Anything not ending in .zip is treated as RAR, since isArchiveFile accepts only
				// zip and rar.
				if(archiveFile.getAbsolutePath().toLowerCase().endsWith(".zip")) {
					ZipInputStream zis = null;
					FileOutputStream fos = null;
					try {
						byte[] buf = new byte[2048];
						ZipFile zipArchive = new ZipFile(archiveFile);
						net.lingala.zip4j.model.FileHeader entry = null;
						// getFileHeaders returns an untyped list, so each element is cast.
						for (Object object : zipArchive.getFileHeaders()) {
							entry = (net.lingala.zip4j.model.FileHeader) object;
							if (entry.isDirectory())
								continue; // 目录
							zis = zipArchive.getInputStream(entry);
							String name = entry.getFileName();
							String lowerName = name.toLowerCase(Locale.ENGLISH);
							if (lowerName.endsWith(".txt")) {
								// The entry name may hold sub-folders, which mkdirs below creates
								// beside the archive.
								File file = new File(archiveFile.getParent(), name);
								// Canonical-path check. With archive /sd/books/a.zip, the entry
								// "../x.txt" resolves to /sd/x.txt, which is outside /sd/books/,
								// so it is skipped.
								if (!isInsideDirectory(archiveFile.getAbsoluteFile().getParentFile(), file))
									continue;
								file.getParentFile().mkdirs(); // 生成路径
								fos = new FileOutputStream(file);
								int len = 0;
								// Copies in 2048-byte chunks until read returns 0 or -1.
								while ((len = zis.read(buf)) > 0) {
									fos.write(buf, 0, len);
								}
								fos.flush();
								fos.close();
								// A file is recorded only after it has been fully written and
								// closed.
								extractedFiles.add(file);
								// Cleared so the finally block does not close the same stream
								// again.
								fos = null;
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if(zis != null) {
								zis.close();
							}
							if(fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
				} else {
					FileOutputStream fos = null;
					Archive rarArchive = null;
					try {
						rarArchive = new Archive(archiveFile);
						for(FileHeader header : rarArchive.getFileHeaders()) {
							String name = header.getFileNameW().trim();
							// Falls back to the second name when the first has no Chinese character.
							if(!OneShotAlarm.containsChinese(name)) {
								name = header.getFileNameString().trim();
							}
							if(!header.isDirectory()) {
								String lowerName = name.toLowerCase(Locale.ENGLISH);
								if(lowerName.endsWith(".txt")) {
									File file = new File(archiveFile.getParent(), name);
									// Same containment rule as the ZIP branch: names resolving
									// outside the archive's folder are not written.
									if(isInsideDirectory(archiveFile.getAbsoluteFile().getParentFile(), file)) {
										file.getParentFile().mkdirs(); // 生成路径
										fos = new FileOutputStream(file);
										rarArchive.extractFile(header, fos);
										fos.flush();
										fos.close();
										extractedFiles.add(file);
									}
								}
								// Reset for every non-directory header, so the finally block only
								// closes a stream left open by an exception.
								fos = null;
							}
						}
						// Nulled after closing so the finally block skips a second close.
						rarArchive.close();
						rarArchive = null;
					} catch(Exception e) {
						e.printStackTrace();
					}  finally {
						try {
							if(fos != null) {
								fos.close();
							}
							if(rarArchive != null) {
								rarArchive.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// Result code 200 when at least one .txt was extracted, -1 when none was.
				return extractedFiles.isEmpty() ? -1 : 200;
			}

			@Override
			public boolean onSuccess() {
				// With exactly one book it opens immediately. Otherwise the files are listed with
				// itemClickListener, so a click opens each book as in mode 2.
				if(extractedFiles.size() == 1) {
					String fileName = extractedFiles.get(0).getAbsolutePath();
					BookContentRead.openBook(FileExplorer.this, fileName);
				} else {
					ItemListLoader loader = new ItemListLoader() {
						@Override
						public void doSomethingWithItemList() {
							mItemList.clear();
							multiSelectMode = false;

							for(File extracted : extractedFiles) {
								mItemList.add(new FileItem(extracted));
							}
						}
					};
					FormLevel ex = new FormLevel(null, itemClickListener,
							loader,loader);
					ex.setStrings(getString(R.string.all_books_w), 
							getString(R.string.all_books_w) + ", 该界面列出所有书籍，选中并点击，进行相应操作。");
					notifyNewLevelEnter(FileExplorer.this, ex);
				}
				return false;
			}

			@Override
			public void onCanceled() {

			}

			@Override
			public boolean onFail(int err) {
				return false;
			}
		});
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops a sibling such as /sd/books2/x.txt from passing as inside /sd/books. A failure to
	 * resolve throws IOException, which the extraction catch blocks handle by stopping.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Strips only the last extension: "a.b.txt" gives "a.b". A name with no dot, or whose only dot
	 * is first such as ".txt", gives "".
	 */
	private String getBookSetName(File file) {
		String fileName = file.getName();
		int endIndex = fileName.lastIndexOf(".");
		if(endIndex != -1 && endIndex > 0) {
			return fileName.substring(0, endIndex);
		} else {
			return "";
		}
	}

	
	
	private void startSearch(String query) {
		TipManager.getInstance().speak("正在搜索！");
		searchTask = new SearchBooksTask(query);
		searchTask.execute();
	}

	/**
	 * Finds txt, pdf and doc files through the MediaStore files table instead of walking the disk.
	 * Non-empty results open a new level.
	 */
	private class SearchBooksTask extends AsyncTask<File, Integer, ArrayList<String>> {
		private String keyword;
		
		public SearchBooksTask(String keyword) {
			super();
			// Null and "" both become "", so the LIKE patterns become plain extension matches.
			if(TextUtils.isEmpty(keyword)) {
				this.keyword = "";
			} else {
				this.keyword = keyword;
			}
		}

		@SuppressLint({"InlinedApi","NewApi"}) @Override
		protected ArrayList<String> doInBackground(File... files) {
			ArrayList<String> resultList = new ArrayList<String>();

			String[] projection = new String[] {
					MediaStore.Files.FileColumns._ID, // 0
					MediaStore.Files.FileColumns.DATA, // 1
					MediaStore.Files.FileColumns.SIZE // 2
			};

			String selection = "";

			// The three LIKE clauses are joined with or, one for each extension in selectionArgs.
			selection += MediaStore.Files.FileColumns.DATA + " like ?"; // 添加txt
			selection += " or " + MediaStore.Files.FileColumns.DATA + " like ?"; // 添加pdf
			selection += " or " + MediaStore.Files.FileColumns.DATA + " like ?"; //添加doc

			// The keyword may appear anywhere in the full path, including folder names, and the
			// trailing % lets text follow the extension. With "abc", "/sd/abc.txt.bak" and
			// "/sd/abc.docx" also match, and the suffix check below drops them. A % or _ typed by
			// the user acts as a LIKE wildcard.
			String[] selectionArgs = new String[] {
					"%" + keyword + "%.txt%",
					"%" + keyword + "%.pdf%",
					"%" + keyword + "%.doc%"
			};

			// "collate localized" sorts by display name using the device locale's collation.
			String sortOrder = MediaStore.Files.FileColumns.DISPLAY_NAME + " collate localized";

			ContentResolver resolver = getContentResolver();

			Cursor cursor = resolver.query(MediaStore.Files
					.getContentUri("external"), projection, selection, selectionArgs,
					sortOrder);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Column 1 is DATA, the full path, as laid out in the projection.
					String path = cursor.getString(1);
					File file = new File(path);

					String fileName = file.getName();
					// With no dot, dotIndex is -1, so the suffix is the whole name and fails the
					// extension test.
					int dotIndex = fileName.lastIndexOf(".");
					String suffix = (String) fileName.subSequence(dotIndex + 1, fileName.length());
					// isFile drops index rows whose file no longer exists, as well as the extra
					// LIKE matches.
					if (file.isFile() && (suffix.equalsIgnoreCase("txt") || suffix.equalsIgnoreCase("doc") || suffix.equalsIgnoreCase("pdf"))) {
						resultList.add(path);
					}
				}
				cursor.close();
			}


			return resultList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// On an empty result nothing changes except the announcement, and the previous
			// searchResults are kept.
			if (result != null && result.size() != 0) {
				if(searchResults == null) {
					searchResults = new ArrayList<String>();
				} else {
					searchResults.clear();
				}

				searchResults.addAll(result);

				FormLevel ex = new FormLevel(null, itemClickListener,
						searchResultLoader, searchResultLoader);
				ex.setStrings(getString(R.string.all_books_w), getString(R.string.all_books_w) + ", 该界面列出所有书籍，选中并点击，进行相应操作。");
				notifyNewLevelEnter(FileExplorer.this, ex);
			} else {
				TipManager.getInstance().announce("没有找到任何书籍");
			}
		}
	}
	
	
	
	/**
	 * 文件列表过滤器
	 */
	class BookFileFilter implements FilenameFilter {
		/**
		 * Hidden entries and LOST.DIR are excluded. Any other directory passes whatever its
		 * contents are. Files are then judged by invokeType, and an unknown mode rejects them.
		 */
		@Override
		public boolean accept(File dir, String filename) {
			File f = new File(dir, filename);

			if(f.isHidden()) return false;
			if("LOST.DIR".equals(filename)) return false;
			if(f.isDirectory()) return true;

			switch(invokeType) {
			case 2:
				return FileItem.isBookFile(filename) || 
						FileItem.isArchiveFile(filename);
			case 1:
				return FileItem.isAudioFile(filename);
			case 5:
				// Mode 5 only lists book files whose absolute path is not yet in table_books. This
				// costs one database query per file while listing.
				if(FileItem.isBookFile(filename)) {
					SQLiteDatabase db = BookshelfDbHelper.getSharedDatabase(FileExplorer.this);
					Cursor c = db.rawQuery("select * from table_books where bookpath = ?",
							new String[] {f.getAbsolutePath()});
					int count = c.getCount();
					c.close();
					return count <= 0;
				}
				return false;
			case 4:
				return FileItem.isVcfFile(filename);
			case 3:
				return filename.toLowerCase(Locale.ENGLISH).endsWith(suffix);
			}
			return false;
		}
	}

	/**
	 * Static so the static nested FileItem can read them. They also live on beyond this activity
	 * instance.
	 */
	private static boolean multiSelectMode = false;
	private static int selectedCount = 0;
	
	/**
	 * 书籍文件项
	 */
	static class FileItem extends ListItem {
		File file;
		/**
		 * Set only for storage-volume rows, where it replaces the file name as the shown and
		 * spoken title.
		 */
		String label;
		
		boolean selected = false;

		public FileItem(File file) {
			super();
			this.file = file;
			this.label = null;
		}

		public FileItem(File file, String label) {
			super();
			this.file = file;
			this.label = label;
		}

		@Override
		protected String getItem() {
			return label != null ? label : file.getName();
		}

		@Override
		protected String getDescription() {
			if (file.isDirectory()) {
				// Labelled directories (storage roots) show their absolute path, and plain folders
				// show 目录.
				return label != null ? file.getAbsolutePath() : "目录";
			}

			// The type is judged from getItem, which is the label when one is set.
			String fileName = getItem();

			if (isAudioFile(fileName)) {
				return "音乐文件";
			} else if (isBookFile(fileName)) {
				StringBuilder sb = new StringBuilder();
				sb.append("书目文件");
				if(multiSelectMode) {
					sb.append(selected ? "  已选中" : "  未选中");
				}
				
				return sb.toString();
			} else {
				return "其它文件/" + FormatUtil.formatDate(file.lastModified());
			}
		}
		
		public static boolean isBookFile(String filename) {
			// Case-insensitive, and needs at least one character before the dot, so a file named
			// just ".txt" is not a book.
			return Pattern.matches("^.+\\.(txt|pdf|doc|docx|dmzip)$", filename.toLowerCase(Locale.ENGLISH));
		}
		
		public static boolean isArchiveFile(String filename) {
			return Pattern.matches("^.+\\.(zip|rar)$", filename.toLowerCase(Locale.ENGLISH));
		}
		
		public static boolean isAudioFile(String filename) {
			String name = filename.toLowerCase(Locale.ENGLISH);
			return name.endsWith(".mp3") || name.endsWith(".wav") || 
				   name.endsWith(".m4a") || name.endsWith(".3gp") || 
				   name.endsWith(".aac") || name.endsWith(".ogg") || 
				   name.endsWith(".amr");
		}
		
		public static boolean isVcfFile(String filename) {
			return filename.toLowerCase(Locale.ENGLISH).endsWith(".vcf");
		}
		
		@Override
		protected String getSpeakString() {
			StringBuilder s = new StringBuilder();
			if (file.isDirectory()) {
				// The conditional binds first: a label is spoken alone, otherwise 目录 plus the
				// folder name.
				s.append(label != null ? label : "目录" + file.getName());
			}
			else {
				s.append(file.getName()).append(",大小").append(FormatUtil.formatFileSize(file.length()));
				if(multiSelectMode) {
					s.append(selected ? "  已选中" : "  未选中");
				}
			}
			return s.toString();
		}

		@Override
		protected int getIconResourceId() {
			if (file.isDirectory()) {
				return R.drawable.ic_launcher_folder;
			}	
			
			String fileName = getItem();
			if(isBookFile(fileName)) {
				return R.drawable.icon_book;
			} else if(isAudioFile(fileName)) {
				return R.drawable.ic_mp_song_playback;
			}
			
			return 0;
		}
		
		public void toggleSelected() {
			// Directories can never be selected.
			if(!file.isFile()) {
				return;
			}
			// Outside multi-select a toggle changes nothing and announces nothing.
			if(multiSelectMode) {
				selected = ! selected;
				if(!selected) {
					// selectedCount follows these toggles.
					selectedCount--;
				} else {
					selectedCount++;
				}

				TipManager.getInstance().announce((selected ? "  选中" : "  取消选中") + file.getName() + ",共" + selectedCount + "项已选中");
			}
		}
	}
	
	/**
	 * Works only in mode 5 below the storage level, and only when the last row is a regular file.
	 * Directory listings put folders first, so this means the level holds at least one file. Both
	 * directions clear every selection and zero the count.
	 */
	private void toggleMultiSelectMode() {
		if(invokeType == 5 &&
				mCurrentLevel >= 2) {
			if(mItemList.size() > 0 && mItemList.get(mItemList.size() - 1) instanceof FileItem &&
					((FileItem) mItemList.get(mItemList.size() - 1)).file.isFile()) {
				multiSelectMode = ! multiSelectMode;

				if(multiSelectMode) {
					// The select-all header goes in at index 0, where itemClickListener and the
					// removal below expect it.
					mItemList.add(0, new CmdItem(R.string.select_all, getString(R.string.select_all)));
				} else {
					mItemList.remove(0);
				}

				for(ListItem li : mItemList) {
					if(li instanceof FileItem) {
						((FileItem)li).selected = false;
					}
				}
				selectedCount = 0;

				TipManager.getInstance().speak(multiSelectMode ? "切换到多选模式" : "退出多选模式");
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Source list for every import. It is rebuilt by countSelectedBooks, or set to the single
	 * clicked file in mode 5.
	 */
	private ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
	/**
	 * 统计选中的项目数
	 */
	private int countSelectedBooks() {
		int retCount = 0;
		selectedItems.clear();
		for(ListItem li : mItemList) {
			if(li instanceof FileItem) {
				FileItem selectedItem = (FileItem)li;
				if(selectedItem.selected) {
					selectedItems.add(selectedItem);
					retCount++;
				}
			}
		}
		return retCount;
	}
	
	private Thread importThread = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held centre or enter key sends repeated key-down events. The tenth one counts as a
		// long press, and longPressActive keeps it from firing again.
		if(keyCode == getCenterKeyCode() || 
				keyCode == getEnterKeyCode()) {
			keyPressCount++;
			
			if(keyPressCount >= 10 && !longPressActive) {
				longPressActive = true;
				FeedbackUtil.playEffect(FeedbackUtil.EffectType.EFFECT_TYPE_NAV_RIGHT);
				// In multi-select with something selected, the long press only arms pendingImport;
				// the import menu opens on key up. Outside multi-select it tries to enter
				// multi-select.
				if(multiSelectMode){
					int selectedBooks = countSelectedBooks();
					if(selectedBooks == 0) {
						TipManager.getInstance().announce("你未选中任何文件或文件夹,请选择！");
					} else {
						TipManager.getInstance().announce("[n2]" + "已选中" + selectedBooks + "个书目文件");
						
						pendingImport = true;
					}
				} else {
					toggleMultiSelectMode();
				}
				
				return true;
			};

		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == getCenterKeyCode() || 
				keyCode == getEnterKeyCode()) {
			// Key up ending a long press is consumed, and opens the menu if an import was armed.
			if(longPressActive) {
				if(pendingImport) {
					showImportMenu();
				}
				keyPressCount = 0;
				longPressActive = false;
				pendingImport = false;

				return true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_DEL) {
			toggleMultiSelectMode();
		}
		// Any other key-up clears the long-press state so the next press counts from zero.
		keyPressCount = 0;
		longPressActive = false;
		pendingImport = false;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 显示导入的菜单
	 */
	private void showImportMenu() {
		// No selection only announces. One file offers a new set or an existing set. Several files
		// add the choice between one shared set and one set per file.
		int selectedBooks = countSelectedBooks();

		if(selectedBooks == 0) {
			TipManager.getInstance().announce("你未选中任何文件或文件夹,请选择！");
		} else if(selectedBooks == 1) {
			FormLevel ex = new FormLevel(new int[] {R.string.import_newbookset, R.string.import_existbookset},
					bookSetActionListener,
					null, null);
			ex.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w) + 
					", 该界面是个列表界面, 列出了不同的导入图书方式，选中并点击，进行不同的导入操作");
			notifyNewLevelEnter(FileExplorer.this, ex);
		} else {
			FormLevel ex = new FormLevel(new int[] {R.string.import_samebookset, R.string.import_diffbookset, R.string.import_existbookset}, 
					bookSetActionListener,
					null, null);
			ex.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w) + 
					", 该界面是个列表界面, 列出了不同的导入图书方式，选中并点击，进行不同的导入操作");
			notifyNewLevelEnter(FileExplorer.this, ex);
		}
	}
	
	boolean longPressActive = false;
	int keyPressCount = 0;
	boolean pendingImport = false;
	
	/**
	 * Created without a Looper argument while the activity is constructed, so it handles messages
	 * on that thread. Import threads send message 0x01 so that finish runs there.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0x01: // 结束Activity
				finish();
				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener bookSetActionListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch(((CmdItem)mItemList.get(position)).cmdStrId) {
			case R.string.import_newbookset:
				// importThread is never cleared, so this option, "different book sets" and picking an
				// existing set start at most one import per activity. The activity finishes when it
				// is done.
				if(importThread != null) {
					return;
				}
				// Each selected file gets its own set named by getBookSetName, then a book row
				// pointing to that set.
				importThread = new Thread() {
					@Override
					public void run() {
						TipManager.getInstance().speak("正在导入");
						
						ContentValues values = new ContentValues();
						
						for(FileItem fi : selectedItems) {
							values.clear();
							values.put("setname", getBookSetName(fi.file));
							// Stamping last_readed with now puts the new set first in the
							// existing-set list, which is ordered by last_readed DESC.
							values.put("last_readed", System.currentTimeMillis());
							long setid = BookshelfDbHelper.getSharedDatabase(FileExplorer.this).insert(
									"table_bookset", null, values);
							
							values.clear();
							values.put("setid", setid);
							values.put("bookname", fi.file.getName());
							values.put("bookpath", fi.file.getAbsolutePath());
							long bookId = BookshelfDbHelper.getSharedDatabase(FileExplorer.this).insert(
									"table_books", null, values);
							
							// Writes the returned row id into _id of every table_books row whose
							// bookpath equals this file's path.
							values.clear();
							values.put("_id", bookId);
							BookshelfDbHelper.getSharedDatabase(FileExplorer.this).update(
									"table_books", 
									values, 
									"bookpath=?",
									new String[] {fi.file.getAbsolutePath()}
							);
						}
						
						TipManager.getInstance().speak("导入成功");
						
						messageHandler.sendEmptyMessage(0x01);
					}
				};

				importThread.start();
				break;
			case R.string.import_existbookset:
				// Sets are listed most recently read first; their row id and name become command
				// rows.
				String[] columns = new String[] {"_id", "setname"};
				final Cursor cursor = BookshelfDbHelper.getSharedDatabase(FileExplorer.this)
						.query("table_bookset", columns, null, null, null, null, 
								"last_readed DESC");
				if(cursor.getCount() > 0) {
					// Moves to the first row, which the loader's do-while reads before advancing.
					cursor.moveToFirst();
					
					ItemListLoader bookSetListLoader = new ItemListLoader() {
						@Override
						public void doSomethingWithItemList() {
							mItemList.clear();
							
							do {
								int id = cursor.getInt(cursor.getColumnIndex("_id"));
								String setName = cursor.getString(cursor.getColumnIndex("setname"));
								// The set's row id is stored as cmdStrId, and
								// bookSetSelectListener reads it back as the target setId.
								mItemList.add(new CmdItem(id, setName));
							} while(cursor.moveToNext());
						}
					};
					
					FormLevel ex = new FormLevel(null, bookSetSelectListener,
							bookSetListLoader, bookSetListLoader);
					ex.setStrings(getString(R.string.booksetsel_w), getString(R.string.booksetsel_w) + 
							", 该界面是个列表界面, 列出了所有存在的书集，选中并点击，选择");
					notifyNewLevelEnter(FileExplorer.this, ex);
				} else {
					TipManager.getInstance().speak("没有存在的书集");
				}
				cursor.close();
				break;
			case R.string.import_samebookset:
				// One set for all selected files: the name comes from the input dialog and goes to
				// importToNewBookSet.
				InputDialog.openInput(FileExplorer.this,
						"请输入书集名称", null, null, 1, InputDialog.DefaultValidator,
						new InputDialog.IInputHandler() {
							@Override
							public void onInput(String value) {
								importToNewBookSet(value);
							}
						});
				break;
			case R.string.import_diffbookset:
				if(importThread != null) {
					return;
				}
				// Same per-file set import as the "new book set" option, guarded by the same
				// importThread check.
				importThread = new Thread() {
					@Override
					public void run() {
						TipManager.getInstance().speak("正在导入");

						ContentValues values = new ContentValues();
						for(FileItem fi : selectedItems) {
							values.clear();
							values.put("setname", getBookSetName(fi.file));
							values.put("last_readed", System.currentTimeMillis());
							long setid = BookshelfDbHelper.getSharedDatabase(FileExplorer.this).insert(
									"table_bookset", null, values);
							
							values.clear();
							values.put("setid", setid);
							values.put("bookname", fi.file.getName());
							values.put("bookpath", fi.file.getAbsolutePath());
							long bookId = BookshelfDbHelper.getSharedDatabase(FileExplorer.this).insert(
									"table_books", null, values);
							
							values.clear();
							values.put("_id", bookId);
							BookshelfDbHelper.getSharedDatabase(FileExplorer.this).update(
									"table_books", 
									values, 
									"bookpath=?",
									new String[] {fi.file.getAbsolutePath()}
							);
						}
						
						TipManager.getInstance().speak("导入成功");
						messageHandler.sendEmptyMessage(0x01);
					}
				};

				importThread.start();

				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener bookSetSelectListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked row's cmdStrId is the set's row id from table_bookset.
			final int setId = ((CmdItem) mItemList.get(position)).cmdStrId;
			// Like the other import options, a second click starts no second import.
			if(importThread != null) {
				return;
			}
			importThread = new Thread() {
				@Override
				public void run() {
					TipManager.getInstance().speak("正在导入");

					ContentValues values = new ContentValues();
					for(FileItem fi : selectedItems) {
						values.clear();
						values.put("setid", setId);
						values.put("bookname", fi.file.getName());
						values.put("bookpath", fi.file.getAbsolutePath());
						long bookId = BookshelfDbHelper.getSharedDatabase(FileExplorer.this).insert(
								"table_books", null, values);

						values.clear();
						values.put("_id", bookId);
						BookshelfDbHelper.getSharedDatabase(FileExplorer.this).update(
								"table_books", 
								values, 
								"bookpath=?",
								new String[] {fi.file.getAbsolutePath()}
						);
					}

					TipManager.getInstance().speak("导入成功");
					messageHandler.sendEmptyMessage(0x01);
				}
			};
			importThread.start();
		}
	};
	
	/**
	 * Inserts one set with the given name, then links every selected file to it. The thread is not
	 * stored in importThread, so the single-import guard does not cover this path.
	 */
	protected void importToNewBookSet(final String bookSetName) {
		new Thread() {
			@Override
			public void run() {
				TipManager.getInstance().speak("正在导入");
				
				ContentValues values = new ContentValues();
				values.put("setname", bookSetName);
				values.put("last_readed", System.currentTimeMillis());
				long setid = BookshelfDbHelper.getSharedDatabase(FileExplorer.this).insert(
						"table_bookset", null, values);

				for(FileItem fi : selectedItems) {
					values.clear();
					values.put("setid", setid);
					values.put("bookname", fi.file.getName());
					values.put("bookpath", fi.file.getAbsolutePath());
					long bookId = BookshelfDbHelper.getSharedDatabase(FileExplorer.this).insert(
							"table_books", null, values);

					values.clear();
					values.put("_id", bookId);
					BookshelfDbHelper.getSharedDatabase(FileExplorer.this).update(
							"table_books", 
							values, 
							"bookpath=?",
							new String[] {fi.file.getAbsolutePath()}
					);
				}
				
				TipManager.getInstance().speak("导入成功");
				messageHandler.sendEmptyMessage(0x01);
			}
		}.start();
	}

	/**
	 * At the storage level, back cancels and closes the activity. Deeper down it cancels any
	 * search and returns one level. postOnCreate runs too unless the level is a single-select list
	 * whose first row is a command.
	 */
	@Override
	public void onBackPressed() {
		TipManager.getInstance().speak("返回");
		if(mCurrentLevel == 1) {
			setResult(RESULT_CANCELED);
			finish();
		} else { // 返回上一菜单
			if(searchTask != null) {
				// cancel(true) may interrupt a running search; on a finished task it has no
				// effect.
				searchTask.cancel(true);
			}
			
			if(mItemList.size() > 0 && 
					!multiSelectMode &&
					(mItemList.get(0) instanceof CmdItem)) {
				notifyBackToPreviousLevel(this);
			} else {
				notifyBackToPreviousLevel(this);
				postOnCreate();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A recreated activity closes at once instead of rebuilding its stack of levels.
		finish();
	}

	@Override
	protected void onResume() {
		// Whether to speak the screen title on resume is taken from BookVoiceConfig before the
		// base onResume runs.
		ifPlayEnterStringOnResume = BookVoiceConfig.openBookContent(this);
		super.onResume();
	}

	/**
	 * Modes 1, 2 and 5 count storage-level rows as 个目录, and deeper rows as 本书目 for books or 个音乐
	 * for music. Modes 3 and 4 report nothing.
	 */
	@Override
	protected void promptAtSituation(int itemCount, int firstVisibleItem, int visibleItemCount) {
		if(mCurrentLevel == 1) {
			switch (invokeType) {
				case 2:
				case 5:
					listReportTemplate(itemCount, firstVisibleItem, visibleItemCount, "目录文件列表界面", "个目录");	
					break;
				case 1:
					listReportTemplate(itemCount, firstVisibleItem, visibleItemCount, "目录文件列表界面", "个目录");	
					break;
			}
		} else {
			switch (invokeType) {
				case 2:
				case 5:
					listReportTemplate(itemCount, firstVisibleItem, visibleItemCount, "目录文件列表界面", "本书目");	
					break;
				case 1:
					listReportTemplate(itemCount, firstVisibleItem, visibleItemCount, "目录文件列表界面", "个音乐");	
					break;
			}
		}

	}
}
