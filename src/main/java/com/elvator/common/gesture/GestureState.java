/*
 * Carries the action id that each GestureHandler receives alongside the raw MotionEvent.
 */
package com.elvator.common.gesture;

/**
 * 手势处理器收到的手势。
 */
public class GestureState {
	public static class GestureEvent {
		/** GestureActions 中的动作 id. */
		public final int action;

		public GestureEvent(int action) {
			this.action = action;
		}
	}
}
