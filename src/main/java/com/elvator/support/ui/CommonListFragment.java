/*
 * Abstract page of a CommonListActivity: subclasses fill rows, handle clicks and give the prompt.
 * The rows live in the activity's single item list, not in the page. refill clears that list and
 * calls fillListView, and refreshListView then tells the adapter to redraw.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;

import java.util.List;

/**
 * CommonListActivity 中的一页：填充列表、响应点击、提供提示语。
 */
public abstract class CommonListFragment {
	/** 设置对象的值改变后，请显示它的页面刷新. */
	public interface RefreshRequestHandler {
		void onRefreshRequest(Object source);
	}

	public CommonListActivity mActivity;

	public CommonListFragment(CommonListActivity activity) {
		mActivity = activity;
	}

	/** 把本页的条目加入 listModel（传入时为空）. */
	public abstract void fillListView(List<ListItem> listModel);

	/** 本页名称，进入时朗读. */
	public abstract String getPromptText();

	public void onCmdItemClicked(CmdItem item) {
	}

	public void onDataItemClicked(ListItem item) {
	}

	public void onRightFling() {
	}

	/** 离开本页前调用；返回 true 表示留在本页. */
	public boolean isBackConfirm() {
		return false;
	}

	public CommonListActivity getActivity() {
		return mActivity;
	}

	public List<ListItem> getListModel() {
		return mActivity.itemList();
	}

	/** 条目已原地修改，通知列表刷新. */
	public void refreshModel() {
		// Only the adapter is notified; the rows are not rebuilt.
		mActivity.mListAdapter.notifyDataSetChanged();
	}

	/** 重新填充并刷新列表. */
	public void refreshListView() {
		refill();
		refreshModel();
	}

	void refill() {
		List<ListItem> model = getListModel();
		// Clearing first keeps rows of the previous page or fill from staying in the shared list.
		model.clear();
		fillListView(model);
	}
}
