/*
 * Base class for the accessible screens. onCreate ties TipManager to the app context and reads the
 * evaluation flag. onResume speaks mEnterString when allowed, and mResumed tells subclasses
 * whether the screen is in front. Back always finishes, and the key-code getters give defaults
 * that subclasses can override.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

/**
 * 无障碍界面基类：进入或回到界面时朗读界面名称(mEnterString)，mContextHelpString 为上下文帮助。
 */
public class TouchFormActivity extends Activity {
	/** 公益版（评估版）标志，取自系统设置 com.elvator.setting.EvaluationVersion（1 或未设置 = 公益版）. */
	public static boolean mStaticIsEvaluation = true;

	protected Context mContext;
	protected String mEnterString;
	protected String mContextHelpString;
	/** 子类在 super.onResume() 之前赋值，决定回到界面时是否朗读界面名称. */
	protected boolean ifPlayEnterStringOnResume = true;
	boolean mResumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		TipManager.getInstance().init(this);
		// This is read again each time a screen is created, so a change to the system setting
		// applies to screens opened afterwards.
		mStaticIsEvaluation = Settings.System.getInt(getContentResolver(), "com.elvator.setting.EvaluationVersion", 1) == 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before playEnterString runs, so subclass overrides already see the screen as
		// resumed.
		mResumed = true;
		if (ifPlayEnterStringOnResume) {
			playEnterString();
		}
	}

	@Override
	protected void onPause() {
		mResumed = false;
		super.onPause();
	}

	void playEnterString() {
		if (mEnterString != null && mEnterString.length() > 0) {
			TipManager.getInstance().speak(mEnterString);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/** 朗读暂停时由朗读方调用. */
	public void onSpeakPaused() {
	}

	/** 朗读恢复时由朗读方调用. */
	public void onSpeakResumed() {
	}

	protected int getCenterKeyCode() {
		return KeyEvent.KEYCODE_DPAD_CENTER;
	}

	protected int getEnterKeyCode() {
		return KeyEvent.KEYCODE_ENTER;
	}

	protected int getUpKeyCode() {
		return KeyEvent.KEYCODE_DPAD_UP;
	}

	protected int getDownKeyCode() {
		return KeyEvent.KEYCODE_DPAD_DOWN;
	}

	protected int getLeftKeyCode() {
		return KeyEvent.KEYCODE_DPAD_LEFT;
	}

	protected int getRightKeyCode() {
		return KeyEvent.KEYCODE_DPAD_RIGHT;
	}
}
