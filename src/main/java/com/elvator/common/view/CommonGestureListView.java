/*
 * Accessible list whose gestures and D-pad keys move a spoken cursor, selectedPosition, kept apart
 * from ListView's own selection. Its GestureManager consumes all touches without passing them on,
 * so the list scrolls only through setSelection when the cursor leaves the visible rows. Rows are
 * built lazily from the items list each time they are drawn, so cursor moves and item edits show
 * after a redraw. selectionPending makes the first move after a reset announce the current row
 * instead of stepping.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.common.gesture.GestureActions;
import com.elvator.common.gesture.GestureManager;
import com.elvator.common.gesture.GestureState;

import java.util.AbstractList;
import java.util.List;

/**
 * 无障碍手势列表：上下滑移动当前行并朗读它，单击或确定键点击当前行（交给 OnItemClickListener），
 * 左滑交给所在的 activity 作为返回，其他手势交给 setGestureHandler 登记的处理器。
 */
public class CommonGestureListView extends ListView {
	private static final int HIGHLIGHT_COLOR = 0x803399FF;

	private final GestureManager gestureManager;
	private List<ListItem> items;
	/**
	 * This is package-private so BaseListAdapter can compare it for highlighting.
	 */
	int selectedPosition;
	// 刚设定的当前行还没有读过：下一次上下滑先读它，不移动
	private boolean selectionPending = true;

	public CommonGestureListView(Context context) {
		this(context, null);
	}

	public CommonGestureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A context that is not an activity gives a null activity, so swipe-left then does nothing
		// unless a handler is set.
		gestureManager = new GestureManager(context instanceof Activity ? (Activity) context : null, this);
		// ListView never sees the touches, which stops its own scrolling and clicks.
		gestureManager.setPassTouchToView(false);
		gestureManager.registerHandler(GestureActions.SWIPE_UP, new GestureManager.GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent gesture) {
				// Up steps toward the start of the list.
				moveSelection(-1);
			}
		});
		gestureManager.registerHandler(GestureActions.SWIPE_DOWN, new GestureManager.GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent gesture) {
				moveSelection(1);
			}
		});
		gestureManager.registerHandler(GestureActions.TAP, new GestureManager.GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent gesture) {
				clickSelectedItem();
			}
		});
	}

	/** 登记或替换某个手势的处理器. */
	public void setGestureHandler(int actionId, GestureManager.GestureHandler handler) {
		gestureManager.registerHandler(actionId, handler);
	}

	/** 列表不在 TouchFormActivity 中（如在对话框里）时设为 false：左滑不再交给 activity. */
	public void setExtendsTouchFormActivity(boolean extendsTouchFormActivity) {
		gestureManager.setBackOnSwipeLeft(extendsTouchFormActivity);
	}

	/** 显示 items 本身（不复制）：之后修改 items 再 notifyDataSetChanged 即可刷新. */
	public void setItemsData(List<ListItem> items) {
		this.items = items;
		selectedPosition = 0;
		selectionPending = true;
		// Each get builds a new Row and reads selectedPosition at that moment, so the highlight
		// follows the cursor after invalidateViews.
		setAdapter(new CommonItemAdapter(getContext(), new AbstractList<ListItemModel>() {
			@Override
			public ListItemModel get(int index) {
				return new Row(index, CommonGestureListView.this.items.get(index), index == selectedPosition);
			}

			@Override
			public int size() {
				return CommonGestureListView.this.items.size();
			}
		}));
	}

	public String getSelectedItemSpeakString() {
		// This does no clamping, so selectedPosition must lie within items.
		return items.get(selectedPosition).speakText();
	}

	/** 设定当前行；下一次上下滑先朗读这一行. */
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		selectedPosition = position;
		selectionPending = true;
		// super.setSelection scrolls the list; invalidateViews redraws the highlight.
		invalidateViews();
	}

	private boolean clampSelection() {
		int count = getCount();
		if (count == 0) {
			return false;
		}
		// For example, 5 becomes 2 after the list shrinks to 3 rows; an empty list returns false
		// so callers do nothing.
		selectedPosition = Math.max(0, Math.min(selectedPosition, count - 1));
		return true;
	}

	private void moveSelection(int step) {
		if (!clampSelection()) {
			return;
		}
		if (selectionPending) {
			// The pending row is spoken where it is, without stepping.
			selectionPending = false;
		} else {
			int position = selectedPosition + step;
			if (position < 0) {
				// At either end the boundary message is spoken and the position is kept.
				TipManager.getInstance().speakImmediately("已是第一项");
				return;
			}
			if (position >= getCount()) {
				TipManager.getInstance().speakImmediately("已是最后一项");
				return;
			}
			selectedPosition = position;
		}
		// The list scrolls only when the cursor is off-screen, so moves among visible rows leave
		// it still.
		if (selectedPosition < getFirstVisiblePosition() || selectedPosition > getLastVisiblePosition()) {
			super.setSelection(selectedPosition);
		}
		invalidateViews();
		ListItem item = items.get(selectedPosition);
		String text = item.speakText();
		if (item instanceof CmdItem && ((CmdItem) item).detailedIntro != null) {
			text += "，" + ((CmdItem) item).detailedIntro;
		}
		TipManager.getInstance().speakImmediately(text);
	}

	private void clickSelectedItem() {
		if (!clampSelection()) {
			return;
		}
		// Clicking counts as having read the row, so the next move steps.
		selectionPending = false;
		performItemClick(getChildAt(selectedPosition - getFirstVisiblePosition()), selectedPosition,
				getAdapter().getItemId(selectedPosition));
	}

	private static boolean isCenterKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// D-pad up and down take the same path as swipes.
			moveSelection(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
			return true;
		}
		// 按下和按住的确定键留给 activity（长按有自己的用途）
		if (isCenterKey(keyCode)) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 短按确定键点击当前行；长按抬起留给 activity. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (isCenterKey(keyCode)) {
			// For example, with a 500 ms timeout, a key held for 700 ms returns false and is left
			// to the activity.
			if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
				return false;
			}
			clickSelectedItem();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** 把 ListItem 转成 CommonItemAdapter 的行；当前行加底色. */
	private static class Row extends ListItemModel {
		private final boolean highlighted;

		Row(int position, ListItem item, boolean highlighted) {
			// A null title becomes empty, and icon id 0 maps to -1, meaning no icon.
			super(position, item.itemText() == null ? "" : item.itemText(), item.descriptionText(),
					item.iconResourceId() == 0 ? -1 : item.iconResourceId(), null);
			this.highlighted = highlighted;
		}

		@Override
		public Drawable getBackground(Context context) {
			// A new drawable is made for each call.
			return highlighted ? new ColorDrawable(HIGHLIGHT_COLOR) : null;
		}
	}
}
