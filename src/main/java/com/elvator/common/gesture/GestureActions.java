/*
 * Integer action ids shared by the gesture classes: GestureManager keys its handler table by them
 * and GestureRecognizer returns them, with 0 left unused so it can mean no gesture.
 */
package com.elvator.common.gesture;

/**
 * 手势动作 id，GestureManager.registerHandler 的第一个参数。
 */
public final class GestureActions {
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;
	public static final int TAP = 20;
	public static final int DOUBLE_TAP = 21;
	public static final int LONG_PRESS = 23;
	public static final int FINGER_MOVE = 25;
	public static final int FINGER_UP = 27;
	public static final int TWO_FINGER_SWIPE_UP = -10;
	public static final int TWO_FINGER_SWIPE_DOWN = -11;

	private GestureActions() {
	}
}
