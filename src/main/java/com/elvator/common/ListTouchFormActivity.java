/*
 * Runs one list screen whose rows change as the user moves through a stack of levels. Each pushed
 * LevelInfo supplies either fixed command ids, which become CmdItem rows, or loaders that rebuild
 * mItemList. showLevel then sets the spoken name and help and refreshes the adapter. Clicks go to
 * the listener of the top level. Going back pops levels and reloads the new top with its return
 * loader.
 */
package com.elvator.common;

import android.os.Bundle;
import android.provider.Settings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.book.R;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个手势列表加一个层级栈：每层给出列表内容、点击处理和朗读的名称/帮助。mCurrentLevel 从 1 起算。
 */
public class ListTouchFormActivity extends TouchFormActivity {
	public static final int LISTTOUCHFORMTHEME_1 = 0;
	public static final int LISTTOUCHFORMTHEME_2 = 1;

	/** 重建 mItemList（先自行 clear），不通知适配器. */
	public interface ItemListLoader {
		void doSomethingWithItemList();
	}

	public interface ItemListUpdater extends ItemListLoader {
	}

	public interface ItemListBuilder extends ItemListLoader {
	}

	/**
	 * cmdIds 不为空时，每个字符串 id 成为一条 CmdItem；否则进入时运行 enterLoader，
	 * 从更深层返回时运行 returnLoader。
	 */
	public static class LevelInfo {
		/**
		 * When this is non-null it takes precedence, and neither loader of this level is called.
		 */
		final int[] cmdIds;
		final AdapterView.OnItemClickListener listener;
		final ItemListLoader enterLoader;
		final ItemListLoader returnLoader;
		String enterString;
		String helpString;

		public LevelInfo(int[] cmdIds, AdapterView.OnItemClickListener listener, ItemListLoader enterLoader, ItemListLoader returnLoader) {
			this.cmdIds = cmdIds;
			this.listener = listener;
			this.enterLoader = enterLoader;
			this.returnLoader = returnLoader;
		}

		/** enterString 为进入时朗读的名称（"" 表示不读），helpString 为帮助. */
		public void setStrings(String enterString, String helpString) {
			this.enterString = enterString;
			this.helpString = helpString;
		}
	}

	public static class MenuLevel extends LevelInfo {
		public MenuLevel(int[] cmdIds, AdapterView.OnItemClickListener listener, ItemListLoader enterLoader, ItemListLoader returnLoader) {
			super(cmdIds, listener, enterLoader, returnLoader);
		}
	}

	public static class FormLevel extends LevelInfo {
		public FormLevel(int[] cmdIds, AdapterView.OnItemClickListener listener, ItemListLoader enterLoader, ItemListLoader returnLoader) {
			super(cmdIds, listener, enterLoader, returnLoader);
		}
	}

	/**
	 * showLevel and the loaders rebuild this list in place. It is the same list object given to
	 * the view in onCreate.
	 */
	protected List<ListItem> mItemList = new ArrayList<ListItem>();
	public BaseAdapter mListAdapter;
	public CommonGestureListView mListView;
	/**
	 * Equals the stack size after every push or pop, so the first level is 1. It stays 0 until a
	 * level is pushed.
	 */
	protected int mCurrentLevel = 0;
	private final List<LevelInfo> levels = new ArrayList<LevelInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		mListView = findViewById(R.id.list);
		// 列表配色：先看本应用的设置，再看系统设置，默认主题 1
		int style = TipManager.getInstance().getInt("ListTouchFormSet", -1);
		if (style == -1) {
			style = Settings.System.getInt(getContentResolver(), "ListTouchFormSet", LISTTOUCHFORMTHEME_1);
		}
		if (style == LISTTOUCHFORMTHEME_1) {
			mListView.setBackgroundResource(R.color.common_list_bg);
			mListView.setDivider(getResources().getDrawable(R.color.common_list_divider));
			mListView.setDividerHeight(1);
		} else if (style == LISTTOUCHFORMTHEME_2) {
			mListView.setBackgroundResource(R.color.common_list_bg_2);
			mListView.setDivider(getResources().getDrawable(R.color.common_list_divider_2));
			mListView.setDividerHeight(1);
		}
		mListView.setItemsData(mItemList);
		// showLevel calls notifyDataSetChanged through this field, so the view's adapter must be a
		// BaseAdapter.
		mListAdapter = (BaseAdapter) mListView.getAdapter();
		// 点击交给当前层的监听器，position 即 mItemList 的下标
		mListView.setOnItemClickListener((parent, view, position, id) -> {
			LevelInfo level = currentLevelInfo();
			if (level != null && level.listener != null) {
				level.listener.onItemClick(parent, view, position, id);
			}
		});
	}

	protected LevelInfo currentLevelInfo() {
		// Returns null before the first push, so clicks are ignored until then.
		return levels.isEmpty() ? null : levels.get(levels.size() - 1);
	}

	private void showLevel(LevelInfo level, ItemListLoader loader) {
		mEnterString = level.enterString;
		mContextHelpString = level.helpString;
		if (level.cmdIds != null) {
			mItemList.clear();
			for (int id : level.cmdIds) {
				// getString resolves each id, so cmdIds must hold string resource ids. Each id is
				// also kept on its row as cmdStrId.
				mItemList.add(new CmdItem(id, getString(id)));
			}
		} else if (loader != null) {
			loader.doSomethingWithItemList();
		}
		// The adapter is refreshed even when a level has neither ids nor a loader.
		mListAdapter.notifyDataSetChanged();
	}

	/** 进入新的一层并朗读其名称；界面尚未显示时由 onResume 朗读. */
	public static void notifyNewLevelEnter(ListTouchFormActivity activity, LevelInfo level) {
		activity.levels.add(level);
		activity.mCurrentLevel = activity.levels.size();
		activity.showLevel(level, level.enterLoader);
		activity.mListView.setSelection(0);
		// If the screen is not in front, onResume later speaks the same name through
		// playEnterString, so it is not spoken twice.
		if (activity.mResumed && level.enterString != null && level.enterString.length() > 0) {
			TipManager.getInstance().speak(level.enterString);
		}
	}

	public static void notifyBackToPreviousLevel(ListTouchFormActivity activity) {
		notifyBackToPreviousLevel(activity, 1);
	}

	/** 退回 levels 层；退出第一层即关闭界面. */
	public static void notifyBackToPreviousLevel(ListTouchFormActivity activity, int levels) {
		List<LevelInfo> stack = activity.levels;
		// Popping as many levels as exist, or more, closes the screen. With 3 levels, levels=3
		// finishes the activity and levels=2 returns to the first level.
		if (levels >= stack.size()) {
			activity.finish();
			return;
		}
		for (int i = 0; i < levels; i++) {
			stack.remove(stack.size() - 1);
		}
		activity.mCurrentLevel = stack.size();
		LevelInfo level = stack.get(stack.size() - 1);
		// The revealed level reloads with returnLoader instead of enterLoader, so what it shows on
		// return can differ from what it showed on entry.
		activity.showLevel(level, level.returnLoader);
		activity.mListView.setSelection(0);
		if (activity.mResumed && level.enterString != null && level.enterString.length() > 0) {
			TipManager.getInstance().speak("返回，" + level.enterString);
		}
	}

	@Override
	void playEnterString() {
		// With no screen name, the resume prompt becomes a spoken summary of the list instead of
		// silence.
		if (mEnterString == null || mEnterString.length() == 0) {
			postOnCreate();
		} else {
			super.playEnterString();
		}
	}

	/** 布局完成后播报列表概况. */
	protected void postOnCreate() {
		// Posting lets layout run first, so getChildCount counts the rows actually shown.
		mListView.post(() -> promptAtSituation(mItemList.size(), mListView.getFirstVisiblePosition(), mListView.getChildCount()));
	}

	protected void promptAtSituation(int itemCount, int firstVisibleItem, int visibleItemCount) {
		listReportTemplate(itemCount, firstVisibleItem, visibleItemCount, mEnterString, "项");
	}

	protected void listReportTemplate(int itemCount, int firstVisibleItem, int visibleItemCount, String screenName, String unitName) {
		StringBuilder sb = new StringBuilder();
		if (screenName != null && screenName.length() > 0) {
			sb.append(screenName).append("，");
		}
		sb.append("共").append(itemCount).append(unitName);
		// The range is spoken only when some but not all rows are visible. With 30 items, first 0
		// and 8 visible, it says items 1 to 8. The upper end is capped at itemCount.
		if (visibleItemCount > 0 && visibleItemCount < itemCount) {
			sb.append("，当前显示第").append(firstVisibleItem + 1).append("到")
					.append(Math.min(itemCount, firstVisibleItem + visibleItemCount)).append("项");
		}
		TipManager.getInstance().speak(sb.toString());
	}
}
