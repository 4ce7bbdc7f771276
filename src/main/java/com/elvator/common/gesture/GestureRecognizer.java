/*
 * Classifies a finished touch recorded by a GestureTracker into an action id, using a minimum
 * travel in pixels and a minimum speed in pixels per second.
 */
package com.elvator.common.gesture;

/**
 * 触摸结束时判断手势：没有移动为单击，移动够远够快为滑动（单指上下左右，双指上下）。
 */
public class GestureRecognizer {
	private final float minSwipeDistance;
	private final float minSwipeVelocity;

	/** 距离单位为像素，速度单位为像素/秒. */
	public GestureRecognizer(float minSwipeDistance, float minSwipeVelocity) {
		this.minSwipeDistance = minSwipeDistance;
		this.minSwipeVelocity = minSwipeVelocity;
	}

	/** 返回动作 id；不是单击也不是滑动时返回 0. */
	public int recognize(GestureTracker tracker, long upTime) {
		if (!tracker.moved) {
			// An unmoved touch is a tap only with one finger; a still two-finger touch gives 0.
			return tracker.maxPointers == 1 ? GestureActions.TAP : 0;
		}
		float dx = tracker.lastX - tracker.downX;
		float dy = tracker.lastY - tracker.downY;
		boolean horizontal = Math.abs(dx) > Math.abs(dy);
		float distance = horizontal ? Math.abs(dx) : Math.abs(dy);
		// Flooring at 1 ms keeps the speed division from dividing by zero.
		long duration = Math.max(1, upTime - tracker.downTime);
		// Only the dominant axis counts. For example, 120 px over 200 ms is 600 px/s.
		if (distance < minSwipeDistance || distance * 1000 / duration < minSwipeVelocity) {
			return 0;
		}
		if (tracker.maxPointers >= 2) {
			if (horizontal) {
				// Two-finger horizontal swipes are not recognized.
				return 0;
			}
			return dy < 0 ? GestureActions.TWO_FINGER_SWIPE_UP : GestureActions.TWO_FINGER_SWIPE_DOWN;
		}
		if (horizontal) {
			return dx < 0 ? GestureActions.SWIPE_LEFT : GestureActions.SWIPE_RIGHT;
		}
		return dy < 0 ? GestureActions.SWIPE_UP : GestureActions.SWIPE_DOWN;
	}
}
