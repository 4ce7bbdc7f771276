package com.elvator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.List;

/** What the tests do as the user: one-finger swipes and taps on a view; what they hear: the TextToSpeech record. */
public class Gestures {
	public static void swipe(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = 300, y = 400;
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		send(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		send(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		send(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
		send(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private static void send(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public static List<String> spoken() {
		shadowOf(Looper.getMainLooper()).idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
	}
}
