/*
 * Tells a short tap from a long press of a key using delayed Handler work. onKeyDown queues a
 * long-press Runnable after LONG_PRESS_TIMEOUT and an empty message whose what is the key code
 * after TAP_DELAY. onKeyUp cancels the Runnable and reports a tap only if that message is still
 * queued. The Handler binds to the Looper of the thread that constructs this object, so the
 * long-press callback runs on that thread.
 */
package app.storage;

import android.os.Handler;
import android.view.KeyEvent;

public class LongPressKeyHandler {
    /**
     * Delays in milliseconds: a release within 230 ms is a tap, holding 1000 ms fires a long
     * press, and a release in between fires neither.
     */
    public static int TAP_DELAY = 230;
    public static int LONG_PRESS_TIMEOUT = 1000;

    public static interface KeyActionListener {
        // 长按回调
        public boolean onKeyLongPress(int keyCode, KeyEvent event);
        // 短按回调
        public boolean onKeyTap(int keycode);
    }

    /**
     * Monitor guarding pendingLongPress between cancelPending and the delayed Runnable.
     */
    protected Object lock = new byte[0];

    protected long lastDownTime;

    protected int pendingKey = -1;

    protected Handler handler;

    protected Runnable pendingLongPress;

    protected KeyActionListener listener;

    public LongPressKeyHandler() {
        handler = new Handler();
    }

    private void cancelPending() {
        synchronized(lock) {
            if (pendingLongPress != null) {
                handler.removeCallbacks(pendingLongPress);
                pendingLongPress = null;
            }
        }
    }

    public void setListener(KeyActionListener listener) {
        this.listener = listener;
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Auto-repeat downs of a held key, or a second delivery of the same down event, are
        // ignored so the timers are not restarted.
        if (pendingKey == keyCode || lastDownTime == event.getDownTime()) {
            return false;
        }
        lastDownTime = event.getDownTime();
        cancelPending();
        pendingKey = keyCode;
        if (listener != null) {
            pendingLongPress = new Runnable() {
                @Override
                public void run() {
                    synchronized(lock) {
                        // A Runnable that was cancelled or replaced by a newer press no longer
                        // matches, so it does nothing.
                        if (pendingLongPress == this) {
                            if (listener != null) {
                                listener.onKeyLongPress(keyCode, event);
                            }
                            pendingLongPress = null;
                        }
                    }
                }
            };
            handler.postDelayed(pendingLongPress, LONG_PRESS_TIMEOUT);
            // 延时消息，抬起时若仍未处理则视为短按
            handler.sendEmptyMessageDelayed(keyCode, LongPressKeyHandler.TAP_DELAY);
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        cancelPending();
        pendingKey = -1;
        // 只响应一次抬起事件
        if (handler.hasMessages(keyCode)) {
            handler.removeMessages(keyCode);
            return listener.onKeyTap(keyCode);
        }
        return false;
    }
}
