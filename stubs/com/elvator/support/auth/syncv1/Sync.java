// Stand-in for the vendor's cloud backup service, which cannot be had here: backups are kept as versions in a local folder.
package com.elvator.support.auth.syncv1;

import android.app.Activity;
import android.content.Context;

import com.elvator.common.FormatUtil;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.text.Formatter;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Sync {
	private static final int CODE_HANDLED = -2, CODE_NOT_FOUND = 404;

	// Returns true when it has already told the user about a fault.
	public interface RestoreHandler {
		boolean onRestore(File zip);
	}

	// One stored backup: files/cloudsync/<type>/<id>.zip, a newer upload has a higher id.
	public static class Folder extends ListItem {
		private final int id;
		private final File file;

		Folder(int id, File file) {
			this.id = id;
			this.file = file;
		}

		public int getId() {
			return id;
		}

		@Override
		protected String getItem() {
			return "备份" + FormatUtil.formatDate(file.lastModified());
		}

		@Override
		protected String getDescription() {
			return Formatter.formatSize(file.length());
		}

		@Override
		protected String getSpeakString() {
			return getItem() + "," + getDescription();
		}
	}

	private static File typeDir(Context context, SyncType type) {
		File dir = new File(context.getFilesDir(), "cloudsync/" + type.name());
		dir.mkdirs();
		return dir;
	}

	// The stored backups of a type, newest first.
	static List<Folder> list(Context context, SyncType type) {
		List<Folder> folders = new ArrayList<>();
		File[] files = typeDir(context, type).listFiles((dir, name) -> name.matches("\\d+\\.zip"));
		if (files != null) {
			for (File file : files) {
				folders.add(new Folder(Integer.parseInt(file.getName().replace(".zip", "")), file));
			}
		}
		folders.sort((a, b) -> b.id - a.id);
		return folders;
	}

	private static boolean signedIn(String token) {
		if (Fusion.isEmpty(token)) {
			Fusion.syncForceTTS("您需要先登录云服务");
			return false;
		}
		return true;
	}

	// Stores zip as a new version; deleteAfterUpload removes the local zip once it is stored.
	public static void upload(Activity activity, String token, SyncType type, File zip, boolean deleteAfterUpload) {
		if (!signedIn(token)) {
			return;
		}
		AsyncTaskDialog.open(activity, null, "同步备份到云端", new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					List<Folder> folders = list(activity, type);
					int id = folders.isEmpty() ? 1 : folders.get(0).id + 1;
					File temp = new File(typeDir(activity, type), id + ".tmp");
					SyncUtil.copy(zip, temp);
					if (!temp.renameTo(new File(typeDir(activity, type), id + ".zip"))) {
						return -1;
					}
					if (deleteAfterUpload) {
						zip.delete();
					}
					return 200;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				Fusion.syncForceTTS("同步备份成功");
				// the backup list on screen shows the new version
				if (activity instanceof CommonListActivity) {
					CommonListActivity.PageLevel level = ((CommonListActivity) activity).getCurrentLevel();
					if (level != null && level.getCurrentPage() instanceof SyncFragment) {
						level.getCurrentPage().refreshListView();
					}
				}
				return true;
			}
		});
	}

	// Hands a local copy of version versionId to the handler, which applies it.
	public static void restore(Activity activity, String token, SyncType type, int versionId, RestoreHandler handler) {
		if (!signedIn(token)) {
			return;
		}
		AsyncTaskDialog.open(activity, null, "从云端恢复数据", new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				File version = new File(typeDir(activity, type), versionId + ".zip");
				if (!version.exists()) {
					return CODE_NOT_FOUND;
				}
				File local = new File(activity.getCacheDir(), "sync_" + versionId + ".zip");
				try {
					SyncUtil.copy(version, local);
					return handler.onRestore(local) ? CODE_HANDLED : 200;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				} finally {
					local.delete();
				}
			}

			@Override
			public boolean onFail(int code) {
				if (code == CODE_NOT_FOUND) {
					Fusion.syncForceTTS("没有找到这个备份");
				}
				return code == CODE_HANDLED || code == CODE_NOT_FOUND;
			}

			@Override
			public boolean onSuccess() {
				Fusion.syncForceTTS("恢复数据成功");
				return true;
			}
		});
	}
}
