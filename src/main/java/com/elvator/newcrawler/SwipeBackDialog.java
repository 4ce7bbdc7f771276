/*
 * Adds a fling check to the task dialog: a long, mostly horizontal leftward fling calls
 * onBackPressed, the same path as the back key. open creates the dialog, starts the task through
 * the base open, then plays a tone and passes a Runnable that speaks the message.
 */
package com.elvator.newcrawler;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elvator.common.TipManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;

/**
 * Task dialog that can be dismissed by swiping left.
 */
public class SwipeBackDialog extends AsyncTaskDialog {
    protected GestureDetector gestureDetector;
    /**
     * Minimum horizontal travel, in the pixels of MotionEvent coordinates.
     */
    protected float minFlingDistance = 240.0F;

    public SwipeBackDialog(Activity activity, String title, String message) {
        super(activity, title, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate; only onFling acts, and the other callbacks do nothing.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                final float x = Math.abs(e2.getX() - e1.getX());
                final float y = Math.abs(e2.getY() - e1.getY());
                // Horizontal travel must exceed both twice the vertical travel and
                // minFlingDistance. 300 across and 100 down passes; 200 across fails the distance;
                // 300 across and 160 down fails the ratio. Rightward flings are ignored.
                if (x > y * 2 && x > minFlingDistance) {
                    if (e2.getX() < e1.getX()) {
                        onBackPressed();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, whose result is reported as handled or not.
        return gestureDetector.onTouchEvent(event);
    }

    public static void open(Activity activity, String title, final String message, IAsyncTask task) {
        new SwipeBackDialog(activity, title, message).open("", task);

        TipManager.getInstance().playTone("[p50]", new Runnable() {
            @Override
            public void run() {
                Fusion.syncTTS("正在" + message);
            }
        });
    }
}
