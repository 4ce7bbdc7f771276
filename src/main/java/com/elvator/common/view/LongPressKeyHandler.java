/*
 * Turns a held key into a long-press callback: the first onKeyDown for a key schedules a task 1200
 * ms later, and onKeyUp or a down of another key cancels it. Repeated downs of the same key do not
 * reschedule because lastKeyCode already matches. Both key methods forward the event to the plain
 * key listener and return its result.
 */
package com.elvator.common.view;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class LongPressKeyHandler {
	private int lastKeyCode = -1;

	private View.OnKeyListener keyListener;
	private OnKeyLongPressListener longPressListener;

	/**
	 * Posts to the looper of the thread that constructs this object, so it must be built on a
	 * thread that has one.
	 */
	private Handler handler = new Handler();
	private Runnable longPressTask;
	private Object lock = new byte[0];

	private void cancelLongPress() {
		synchronized (lock) {
			if (longPressTask != null) {
				handler.removeCallbacks(longPressTask);
				longPressTask = null;
			}
		}
	}

	public void setKeyListener(View.OnKeyListener keyListener) {
		this.keyListener = keyListener;
	}

	public void setLongPressListener(OnKeyLongPressListener longPressListener) {
		this.longPressListener = longPressListener;
	}

	public boolean onKeyDown(View view, final int keyCode, final KeyEvent event) {
		if (lastKeyCode != keyCode) {
			cancelLongPress();

			lastKeyCode = keyCode;

			if (longPressListener != null) {
				longPressTask = new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							// The identity check drops a run whose task was cancelled or replaced
							// after being posted.
							if (longPressTask == this) {
								if (longPressListener != null) {
									longPressListener.onKeyLongPress(keyCode,
											event);
								}

								longPressTask = null;
							}
						}
					}
				};

				handler.postDelayed(longPressTask, 1200);
			}
		}

		return keyListener != null && keyListener.onKey(view, keyCode, event);
	}

	public boolean onKeyUp(View view, int keyCode, KeyEvent event) {
		cancelLongPress();

		// Reset so the next press of the same key starts a new timer.
		lastKeyCode = -1;

		return keyListener != null && keyListener.onKey(view, keyCode, event);
	}

	public interface OnKeyLongPressListener {
		boolean onKeyLongPress(int keyCode, KeyEvent event);
	}
}
