/*
 * Shows a confirmation prompt whose wording and outcome depend on the intent's type: Delete (the
 * default), Call, Weiboregister or Alarm. The prompt is displayed, spoken on every resume and
 * spoken again on tap. A right swipe or the center or enter key confirms, which either places a
 * call for Call or returns RESULT_OK. A left swipe or back returns RESULT_CANCELED, and every path
 * that confirms or cancels finishes the activity.
 */
package com.elvator.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvator.common.gesture.GestureActions;
import com.elvator.common.gesture.GestureManager;
import com.elvator.common.gesture.GestureState;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class DialogActivity extends TouchFormActivity {
    /**
     * Read from the intent's type field rather than an extra. It is non-null after onCreate
     * because a missing type falls back to Delete.
     */
    String actionType = null;
    String phoneNumber = null;
    /**
     * Stays -1 when no TextSize extra is given, which keeps the layout's own text size.
     */
    float textSize = -1;
    private String promptText = null;
    private String promptSpeech = null;
    GestureManager gestureManager = null;

    @Override
    public void onBackPressed() {
        TipManager.getInstance().speakImmediately("取消,返回");
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(CommonLayoutIds.dialog_activity);

        Intent intent = getIntent();
        textSize = intent.getIntExtra("TextSize", -1);
        actionType = intent.getType();
        if (actionType == null) {
            actionType = "Delete";
        }
        // Alarm only adds window flags; its prompt text is used exactly as passed, with no swipe
        // hint appended.
        if (actionType.equals("Alarm")) {
            // an alarm has to show over the lock screen and wake the device
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        promptText = intent.getStringExtra("PromptString");
        promptSpeech = intent.getStringExtra("PromptStringForSpeak");
        View layout = findViewById(CommonIds.linearlayout);
        TextView textView = findViewById(CommonIds.text);

        // Delete supplies a default question when no PromptString is given, and the swipe
        // instructions are appended to both the text and the speech.
        if (actionType.equals("Delete")) {
            promptText = promptText != null ? promptText + "右划确定,左划取消！" : "确定要删除吗?右划确定,左划取消！";
            if (promptSpeech != null) {
                promptSpeech += "右划确定,左划取消！";
            }
        } else if (actionType.equals("Call")) {
            // For Call, the on-screen hint says swipe right to call, while the spoken suffix uses
            // the generic confirm wording.
            phoneNumber = intent.getStringExtra("PhoneNumber");
            promptText += "右划呼叫,左划取消！";
            if (promptSpeech != null) {
                promptSpeech += "右划确定,左划取消！";
            }
        } else if (actionType.equals("Weiboregister")) {
            promptText += "右划确定,左划取消！";
            if (promptSpeech != null) {
                promptSpeech += "右划确定,左划取消！";
            }
        }
        textView.setText(promptText);

        if (this.textSize != -1) {
            textView.setTextSize(textSize);
        }
        // The help text combines the confirm-dialog resource string with the final prompt, so it
        // includes the appended swipe instructions.
        mContextHelpString = getString(CommonStrings.confirmdialog_w) + "," + promptText;

        gestureManager = new GestureManager(this, layout);

        // Set before the handlers are registered. The SWIPE_LEFT handler below is what sets
        // RESULT_CANCELED and finishes.
        gestureManager.setBackOnSwipeLeft(false);

        gestureManager.registerHandler(GestureActions.SWIPE_RIGHT,
                new GestureManager.GestureHandler() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent e, GestureState.GestureEvent gesture) {
                        // Call places the call only for a non-empty number and sets no result.
                        // Every other type speaks a confirmation and returns RESULT_OK.
                        if (actionType.equals("Call")) {
                            if (phoneNumber.length() > 0) {
                                PhoneCallUtil.call(DialogActivity.this, mContext, phoneNumber, -1);
                            }
                        } else {
                            TipManager.getInstance().speak("确定");
                            setResult(RESULT_OK);
                        }
                        DialogActivity.this.finish();
                    }
                });

        gestureManager.registerHandler(GestureActions.SWIPE_LEFT,
                new GestureManager.GestureHandler() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent e, GestureState.GestureEvent gesture) {
                        // Same outcome as onBackPressed: a spoken cancel notice, RESULT_CANCELED,
                        // then finish.
                        TipManager.getInstance().speakImmediately("取消,返回");
                        setResult(RESULT_CANCELED);
                        DialogActivity.this.finish();
                    }
                });
        gestureManager.registerHandler(GestureActions.TAP,
                new GestureManager.GestureHandler() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent e, GestureState.GestureEvent gesture) {
                        // A tap repeats the displayed prompt text, not promptSpeech.
                        if (promptText != null) {
                            TipManager.getInstance().speak("[n1]" + promptText);
                        }
                    }
                });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The center and enter keys mirror the right-swipe handler exactly, so keep the two in
        // step when changing either.
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            if (actionType.equals("Call")) {
                if (phoneNumber.length() > 0) {
                    PhoneCallUtil.call(DialogActivity.this, mContext, phoneNumber, -1);
                }
            } else {
                TipManager.getInstance().speak("确定");
                setResult(RESULT_OK);
            }
            finish();

            return true;
        }

        // Other keys keep the base activity's handling.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first time the dialog is shown. When promptSpeech is
        // given, it replaces the displayed text as what is spoken.
        if (promptSpeech != null) {
            TipManager.getInstance().speak("[n1]" + promptSpeech);
        } else {
            if (promptText == null)
                return;
            TipManager.getInstance().speak("[n1]" + promptText);
        }
    }
}
