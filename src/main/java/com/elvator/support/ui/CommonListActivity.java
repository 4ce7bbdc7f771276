/*
 * Lets the list activity host CommonListFragment pages. enter pushes a PageLevel onto the level
 * stack of ListTouchFormActivity, and the PageLevel routes row clicks and refills to its page.
 * back, and the system back key through it, lets the current page keep its level before the level
 * is left.
 */
package com.elvator.support.ui;

import android.os.Bundle;
import android.view.MotionEvent;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.gesture.GestureManager;
import com.elvator.common.gesture.GestureState;

import java.util.List;

/**
 * 层级可以是"页面"(CommonListFragment) 的列表界面；页面层与菜单层共用一个层级栈。
 */
public class CommonListActivity extends ListTouchFormActivity {

	/** 显示一个页面的层：内容来自 fillListView，CmdItem 交给 onCmdItemClicked，其余交给 onDataItemClicked. */
	public static class PageLevel extends ListTouchFormActivity.LevelInfo {
		private final CommonListFragment page;

		PageLevel(final CommonListFragment page) {
			// A row is a command when it is a CmdItem, otherwise data; position indexes the shared
			// item list the page filled.
			super(null, (parent, view, position, id) -> {
				ListItem item = page.getListModel().get(position);
				if (item instanceof CmdItem) {
					page.onCmdItemClicked((CmdItem) item);
				} else {
					page.onDataItemClicked(item);
				}
			}, page::refill, page::refill);
			this.page = page;
			String prompt = page.getPromptText();
			setStrings(prompt, prompt);
		}

		public CommonListFragment getCurrentPage() {
			return page;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 右滑交给当前页面
		mListView.setGestureHandler(4, new GestureManager.GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent gesture) {
				PageLevel level = getCurrentLevel();
				if (level != null) {
					// Only a page level gets the fling; on a menu level it is dropped.
					level.page.onRightFling();
				}
			}
		});
	}

	List<ListItem> itemList() {
		// Package-private so pages can read and refill it; every page works on this one list.
		return mItemList;
	}

	public void enter(CommonListFragment fragment) {
		notifyNewLevelEnter(this, new PageLevel(fragment));
	}

	/** 当前页面可先处理离开(isBackConfirm 返回 true 则留下)；在第一层时关闭界面. */
	public void back() {
		PageLevel level = getCurrentLevel();
		// A page returning true keeps its level and nothing is popped.
		if (level != null && level.page.isBackConfirm()) {
			return;
		}
		notifyBackToPreviousLevel(this);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/** 当前层是页面时返回它，否则返回 null. */
	public PageLevel getCurrentLevel() {
		LevelInfo level = currentLevelInfo();
		return level instanceof PageLevel ? (PageLevel) level : null;
	}
}
