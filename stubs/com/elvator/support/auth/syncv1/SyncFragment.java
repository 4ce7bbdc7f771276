// Stand-in for the vendor's cloud backup service, which cannot be had here: the list of stored backups.
package com.elvator.support.auth.syncv1;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * The first row uploads a new backup; the other rows are the stored backups, newest first, and a
 * click restores one.
 */
public class SyncFragment extends CommonListFragment {
	public interface FolderListener {
		// folder is null for an upload
		void onFolder(Sync.Folder folder);
	}

	private static final int ID_UPLOAD = 1;
	private final SyncType type;
	private final FolderListener restoreListener;
	private final FolderListener uploadListener;

	public SyncFragment(CommonListActivity activity, SyncType type, FolderListener restoreListener,
			FolderListener uploadListener) {
		super(activity);
		this.type = type;
		this.restoreListener = restoreListener;
		this.uploadListener = uploadListener;
	}

	@Override
	public String getPromptText() {
		return "云同步界面";
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		List<Sync.Folder> folders = Sync.list(mActivity, type);
		listModel.add(new CmdItem(ID_UPLOAD, "同步备份到云端", folders.isEmpty() ? "云端还没有备份" : "云端有" + folders.size() + "个备份"));
		listModel.addAll(folders);
	}

	@Override
	public void onCmdItemClicked(CmdItem item) {
		if (item.cmdStrId == ID_UPLOAD) {
			uploadListener.onFolder(null);
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		restoreListener.onFolder((Sync.Folder) item);
	}
}
