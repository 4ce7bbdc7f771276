package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvator.common.TipManager;
import com.elvator.common.gesture.GestureActions;
import com.elvator.common.gesture.GestureManager;

/**
 * Full-screen dialog with a boolean result: swipe right, the centre key or the confirm button give
 * true; swipe left, back or the cancel button give false. A tap repeats the prompt.
 */
public class FullScreenDialog extends Dialog {
	public interface onResultListener {
		void onResult(boolean result);
	}

	protected final Activity activity;
	protected final String title;
	private onResultListener listener;
	private String cancelText = "取消";

	public FullScreenDialog(Activity activity, String title) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.title = title;
	}

	public void setOnResultListener(onResultListener listener) {
		this.listener = listener;
	}

	// null leaves out the cancel button; back still cancels.
	public void setCancelText(String text) {
		cancelText = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		if (title != null) {
			TextView titleView = new TextView(getContext());
			titleView.setText(title);
			layout.addView(titleView);
		}
		onCreateContent(layout);
		LinearLayout buttons = new LinearLayout(getContext());
		buttons.addView(newButton("确定", v -> confirm()));
		if (cancelText != null) {
			buttons.addView(newButton(cancelText, v -> onBackPressed()));
		}
		layout.addView(buttons);
		setContentView(layout);
		bindGestures(layout);
	}

	// Swipe right/left and tap on view; a content view that takes the touches (a ScrollView) needs its own.
	protected void bindGestures(View view) {
		GestureManager gestureManager = new GestureManager(activity, view);
		gestureManager.registerHandler(GestureActions.SWIPE_RIGHT, (e, gesture) -> confirm());
		gestureManager.registerHandler(GestureActions.SWIPE_LEFT, (e, gesture) -> onBackPressed());
		gestureManager.registerHandler(GestureActions.TAP, (e, gesture) -> TipManager.getInstance().speak(getPromptText()));
	}

	private Button newButton(String text, View.OnClickListener l) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(l);
		return button;
	}

	// Adds the views between the title and the buttons.
	protected void onCreateContent(LinearLayout layout) {
	}

	protected String getPromptText() {
		return title;
	}

	// Returning false keeps the dialog open.
	protected boolean onConfirm() {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		TipManager.getInstance().speak(getPromptText());
	}

	protected void confirm() {
		if (onConfirm()) {
			TipManager.getInstance().speak("确定");
			close(true);
		}
	}

	@Override
	public void onBackPressed() {
		TipManager.getInstance().speakImmediately("取消,返回");
		close(false);
	}

	protected void close(boolean result) {
		dismiss();
		if (listener != null) {
			listener.onResult(result);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			confirm();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
