/*
 * Recognizes touch gestures on one view and dispatches each to the handler registered for its
 * action id. The constructor installs a touch listener that feeds every event first to a
 * GestureTracker and then through the switch in onTouchEvent. On release, a GestureRecognizer
 * classifies the tracked touch. Long press and a deferred single tap are timers posted on the
 * view's queue, and both report the shared downEvent copy rather than the later event.
 */
package com.elvator.common.gesture;

import android.app.Activity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 在一个 View 上识别触摸手势，交给按动作 id（见 GestureActions）登记的处理器。
 * 单击、双击、长按、单指上下左右滑、双指上下滑、手指移动和抬起。
 */
public class GestureManager {
	public interface GestureHandler {
		public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent gesture);
	}

	/** 一次登记一组处理器. */
	public interface GestureBindable {
		void registerAll(GestureManager gestureManager);
	}

	private final Activity activity;
	private final View view;
	private final SparseArray<GestureHandler> handlers = new SparseArray<GestureHandler>();
	private final GestureTracker tracker;
	private final GestureRecognizer recognizer;
	private final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
	private final long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	private boolean backOnSwipeLeft = true;
	private boolean passTouchToView = true;
	private boolean swipeEnabled = false;
	private boolean longPressed;
	/**
	 * -1 means no first tap is waiting for a second one.
	 */
	private long lastTapUpTime = -1;
	/**
	 * This is an owned copy of the latest ACTION_DOWN. It is recycled when the next down arrives.
	 */
	private MotionEvent downEvent;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			perform(GestureActions.LONG_PRESS, downEvent);
		}
	};

	private final Runnable singleTap = new Runnable() {
		@Override
		public void run() {
			perform(GestureActions.TAP, downEvent);
		}
	};

	/** activity 可为 null，那时没有缺省动作. */
	public GestureManager(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
		ViewConfiguration config = ViewConfiguration.get(view.getContext());
		float density = view.getResources().getDisplayMetrics().density;
		tracker = new GestureTracker(config.getScaledTouchSlop());
		// The minimum swipe distance of 50dp is converted to pixels, so a density of 2 gives 100
		// px.
		recognizer = new GestureRecognizer(50 * density, config.getScaledMinimumFlingVelocity());
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onTouchEvent(event);
				if (passTouchToView) {
					v.onTouchEvent(event);
				}
				// Every event is consumed, so the view only sees it through the explicit
				// onTouchEvent call when passTouchToView is set.
				return true;
			}
		});
	}

	public void registerHandler(int actionId, GestureHandler handler) {
		// A later registration for the same id replaces the earlier one.
		handlers.put(actionId, handler);
	}

	public void bind(GestureBindable bindable) {
		bindable.registerAll(this);
	}

	/** 缺省动作：没有登记处理器的左滑交给 activity 作为返回. 默认开启. */
	public void setBackOnSwipeLeft(boolean backOnSwipeLeft) {
		this.backOnSwipeLeft = backOnSwipeLeft;
	}

	/** 触摸是否也交给 View 自己处理（如滚动）. 默认开启. */
	public void setPassTouchToView(boolean passTouchToView) {
		this.passTouchToView = passTouchToView;
	}

	/** 是否在手指移动时报告 FINGER_MOVE（拖动跟踪）. 默认关闭. */
	public void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	private void onTouchEvent(MotionEvent event) {
		tracker.track(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (downEvent != null) {
				downEvent.recycle();
			}
			// The event passed in is reused by the system after dispatch, so the timers need their
			// own copy.
			downEvent = MotionEvent.obtain(event);
			longPressed = false;
			// Removing before posting keeps at most one long-press timer pending.
			view.removeCallbacks(longPress);
			view.postDelayed(longPress, longPressTimeout);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger cancels the long press.
			view.removeCallbacks(longPress);
			break;
		case MotionEvent.ACTION_MOVE:
			// moved turns true only once the first finger leaves the touch slop, so small jitter
			// keeps the long-press timer alive.
			if (tracker.moved) {
				view.removeCallbacks(longPress);
			}
			if (swipeEnabled) {
				perform(GestureActions.FINGER_MOVE, event);
			}
			break;
		case MotionEvent.ACTION_UP:
			view.removeCallbacks(longPress);
			// FINGER_UP is reported before recognition. Cancel reports it too but skips
			// recognition entirely.
			perform(GestureActions.FINGER_UP, event);
			onGestureEnd(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			view.removeCallbacks(longPress);
			perform(GestureActions.FINGER_UP, event);
			break;
		}
	}

	private void onGestureEnd(MotionEvent event) {
		// Once the timer has fired LONG_PRESS, the release adds no tap or swipe.
		if (longPressed) {
			return;
		}
		long upTime = event.getEventTime();
		int action = recognizer.recognize(tracker, upTime);
		if (action != GestureActions.TAP) {
			if (action != 0) {
				perform(action, event);
			}
			return;
		}
		// 按住不动超过长按时间（计时器还没来得及运行）也算长按
		if (upTime - tracker.downTime >= longPressTimeout) {
			perform(GestureActions.LONG_PRESS, event);
			return;
		}
		// 登记了双击时，单击要等双击时限过去才确定
		if (handlers.get(GestureActions.DOUBLE_TAP) == null) {
			perform(GestureActions.TAP, event);
		} else if (lastTapUpTime >= 0 && tracker.downTime - lastTapUpTime <= doubleTapTimeout) {
			view.removeCallbacks(singleTap);
			lastTapUpTime = -1;
			perform(GestureActions.DOUBLE_TAP, event);
		} else {
			// For a first tap, TAP is deferred to the singleTap timer, which reports downEvent.
			lastTapUpTime = upTime;
			view.postDelayed(singleTap, doubleTapTimeout);
		}
	}

	/**
	 * Only an unhandled SWIPE_LEFT has a fallback (back, when enabled and an activity exists); any
	 * other unhandled action is dropped.
	 */
	private void perform(int action, MotionEvent event) {
		GestureHandler handler = handlers.get(action);
		if (handler != null) {
			handler.onTouchActionPerformed(event, new GestureState.GestureEvent(action));
		} else if (action == GestureActions.SWIPE_LEFT && backOnSwipeLeft && activity != null) {
			activity.onBackPressed();
		}
	}
}
