/*
 * Lets the user walk the directory tree of the storage volumes one level at a time and return the
 * chosen directory as the "changePath" result. onCreate collects the volumes that exist and report
 * nonzero total space, and the first level lists their roots. Picking a folder pushes its path
 * onto pathHistory and opens an operate level. That level offers "open", shown only when the
 * folder has visible subdirectories, and "set path". "Open" lists the subdirectories, and
 * returning to that list pops the history back to the parent folder. Pressing back on the first
 * level closes the activity.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CmdItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TipManager;

import app.storage.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadPathExplorer extends ListTouchFormActivity {

	/**
	 * True when two or more usable volumes were found.
	 */
	private boolean hasMultipleStorages;
	/**
	 * storageCount is both the number of filled slots and the index of the next free one.
	 */
	private File[] storageRoots = new File[16];
	private int storageCount;
	/**
	 * Only these three labels exist, so the storage list never shows more than three volumes.
	 */
	private String[] storageLabels = new String[] {"存储卡1", "存储卡2", "存储卡3"};
	
	private ItemListUpdater storageListLoader = new ItemListUpdater() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if(hasMultipleStorages) {
				for(int i = 0; i < storageCount; i++) {
					if(i < 3) {
						mItemList.add(new CmdItem(i, storageLabels[i], storageRoots[i].getAbsolutePath()));
					}
				}
			} else if(storageRoots[0] != null || storageRoots[1] != null) {
				for(int i = 0; i < 1; i++) {
					mItemList.add(new CmdItem(i, storageLabels[i], storageRoots[i].getAbsolutePath()));
				}
			}
			
		}
	};
	
	private String currentPath = null;
	private ArrayList<String> pathHistory = new ArrayList<String>();
	
	private AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CmdItem ci = (CmdItem) mItemList.get(position);
			// cmdDes carries the folder's absolute path. It becomes the current path and is pushed
			// onto pathHistory so the return loader can pop it later.
			currentPath = ci.cmdDes;
			pathHistory.add(currentPath);
			// The same loader serves both entering and returning, so the operate level is always
			// rebuilt from currentPath.
			LevelInfo fileLevel = new LevelInfo(null, levelClickListener, directoryLoader, directoryLoader);
			fileLevel.setStrings(getString(R.string.operate_level), getString(R.string.operate_level) + ",包括打开和设为默认，选中并点击，打开进入下一级目录或设置当前目录为默认下载目录");
			notifyNewLevelEnter(DownloadPathExplorer.this, fileLevel);
		}
	};

	private List<File> currentFiles = null;
	private ItemListUpdater directoryLoader = new ItemListUpdater() {
		
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			File file = new File(currentPath);
			currentFiles = listSubdirectories(file);
			// listSubdirectories returns null when the folder is missing, cannot be listed, or has
			// no visible subdirectories. In those cases only "set path" is offered.
			if(currentFiles != null && currentFiles.size() > 0) {
				mItemList.add(new CmdItem(R.string.open_file, getString(R.string.open_file)));
			}
			// The current path is stored in the item so set_path can return it without reading
			// currentPath again.
			mItemList.add(new CmdItem(R.string.set_path, getString(R.string.set_path), currentPath));
		}
		
	};
	
	private AdapterView.OnItemClickListener levelClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CmdItem ci = (CmdItem) mItemList.get(position);
			switch(ci.cmdStrId) {
			case R.string.open_file:
				ItemListUpdater fileListLoader = new ItemListUpdater() {

					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						// This runs only after "open" was chosen, and that item exists only when
						// currentFiles is non-empty.
						for(int j = 0; j < currentFiles.size(); j++) {
							mItemList.add(new CmdItem(j, currentFiles.get(j).getName(), currentFiles.get(j).getPath()));
						}
					}
					
				};
				
				ItemListUpdater sublevelReturnLoader = new ItemListUpdater() {
					
					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						// Drops the folder that was just left and makes the previous entry
						// current. For example, history [root, A] becomes [root], and root's
						// subdirectories are listed again.
						pathHistory.remove(pathHistory.size() - 1);
						currentPath = pathHistory.get(pathHistory.size() - 1);
						File file = new File(currentPath);
						currentFiles = listSubdirectories(file);
						for(int j = 0; j < currentFiles.size(); j++) {
							mItemList.add(new CmdItem(j, currentFiles.get(j).getName(), currentFiles.get(j).getPath()));
						}
					}
				};
				
				LevelInfo fileListLevel = new LevelInfo(null, folderClickListener, fileListLoader, sublevelReturnLoader);
				fileListLevel.setStrings(getString(R.string.file_list), getString(R.string.file_list) + ",包括所有可选择的目录，选择您需要的目录设置");
				notifyNewLevelEnter(DownloadPathExplorer.this, fileListLevel);
				break;
			case R.string.set_path:
				returnSelectedPath(ci.cmdDes);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns the non-hidden subdirectories sorted by name. It returns null rather than an empty
	 * list when there are none or the folder cannot be read.
	 */
	private List<File> listSubdirectories(File file) {
		if(file.exists() && file.isDirectory()) {
			File[] files = file.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File child) {
					if(child.isDirectory() && !child.isHidden())
						return true;
					else
						return false;
				}
			});
			
			if(files != null && files.length > 0) {
				// Arrays.asList wraps the array, so the sort below reorders it in place.
				List<File> filesArray = Arrays.asList(files);
				
				Collections.sort(filesArray, new Comparator<File>() {

					@Override
					public int compare(File f1, File f2) {
						// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
						return f1.getName().compareTo(f2.getName());
					}
					
				});
				return filesArray;
			}
			return null;
		}
		return null;
	}

	private void returnSelectedPath(String cmdDes) {
		Intent intent = new Intent();
		// The calling activity reads the chosen directory from the "changePath" extra.
		intent.putExtra("changePath", cmdDes);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Level 1 is the storage list. Back there closes the screen, while deeper levels step back
		// one level.
		if(mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(this);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		storageCount = 0;
		String[] volumePaths = StorageUtils.getVolumePaths(this, false);
		// With no volume paths, the user is told there is no memory card and the screen closes.
		// The return skips the level setup.
		if(volumePaths == null) {
			TipManager.getInstance().speak("您的手机里没有内存卡");
			finish();
			return;
		}
		for(String p : volumePaths) {
			File file = new File(p);
			// Paths that do not exist or report zero total space are skipped, which filters out
			// volumes that are not usable.
			if(file.exists() && file.getTotalSpace() > 0) {
				storageRoots[storageCount++] = file;
			}
		}
		
		hasMultipleStorages = storageCount >= 2;
		
		// The storage list uses the same loader for entering and returning, since the list of
		// roots does not change.
		LevelInfo fileLevel = new LevelInfo(null, folderClickListener, storageListLoader, storageListLoader);
		fileLevel.setStrings(getString(R.string.file_list), getString(R.string.file_list) + ",包括所有可选择的目录，选择您需要的目录设置");
		notifyNewLevelEnter(DownloadPathExplorer.this, fileLevel);
	}
	
}
