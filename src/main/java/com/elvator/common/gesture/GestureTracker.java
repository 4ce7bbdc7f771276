/*
 * Accumulates one touch sequence whose package-private fields GestureManager and GestureRecognizer
 * read directly; each ACTION_DOWN resets it.
 */
package com.elvator.common.gesture;

import android.view.MotionEvent;

/**
 * 记录一次触摸（按下到抬起）：起点、第一根手指的最新位置、最多同时按下的手指数、是否移动过。
 */
public class GestureTracker {
	private final float touchSlop;
	float downX, downY, lastX, lastY;
	long downTime;
	int maxPointers;
	boolean moved;
	/**
	 * The first finger is followed by id because pointer indexes shift when other fingers lift.
	 */
	private int pointerId;

	public GestureTracker(float touchSlop) {
		this.touchSlop = touchSlop;
	}

	public void track(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pointerId = event.getPointerId(0);
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			downTime = event.getEventTime();
			maxPointers = 1;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pointer count on a pointer-down already includes the new finger.
			maxPointers = Math.max(maxPointers, event.getPointerCount());
			break;
		default:
			// 第一根手指抬起后，它最后的位置保留不变
			int index = event.findPointerIndex(pointerId);
			if (index >= 0) {
				lastX = event.getX(index);
				lastY = event.getY(index);
				// Once set, moved stays true even if the finger comes back inside the slop.
				if (Math.abs(lastX - downX) > touchSlop || Math.abs(lastY - downY) > touchSlop) {
					moved = true;
				}
			}
			break;
		}
	}
}
