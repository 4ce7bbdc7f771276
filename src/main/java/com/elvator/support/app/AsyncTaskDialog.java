package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvator.common.TipManager;

/**
 * Progress dialog that runs IAsyncTask.doInBackground on a worker thread, then dismisses itself
 * and calls onSuccess (code 200) or onFail(code) on the UI thread. Back cancels it.
 */
public class AsyncTaskDialog extends Dialog {
	protected final String message;
	private String title;
	private IAsyncTask task;
	private boolean finished;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AsyncTaskDialog(Activity activity, String title, String message) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.title = title;
		this.message = message;
		setCanceledOnTouchOutside(false);
	}

	public static void open(Activity activity, String title, String message, IAsyncTask task) {
		AsyncTaskDialog dialog = new AsyncTaskDialog(activity, title, message);
		dialog.open("", task);
		dialog.speakProgress();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		if (!TextUtils.isEmpty(title)) {
			TextView titleView = new TextView(getContext());
			titleView.setText(title);
			layout.addView(titleView);
		}
		layout.addView(new ProgressBar(getContext()));
		TextView messageView = new TextView(getContext());
		messageView.setText(message);
		layout.addView(messageView);
		setContentView(layout);
	}

	// A non-empty title replaces the one given to the constructor.
	public void open(String title, final IAsyncTask task) {
		if (!TextUtils.isEmpty(title)) {
			this.title = title;
		}
		this.task = task;
		show();
		new Thread(() -> {
			final int code = task.doInBackground(this);
			handler.post(() -> {
				// a cancelled task gets no result
				if (finished) {
					return;
				}
				finished = true;
				dismiss();
				if (code == 200) {
					task.onSuccess();
				} else if (!task.onFail(code)) {
					TipManager.getInstance().speak(message + "失败");
				}
			});
		}).start();
	}

	// The worker is not waited for; its result is dropped.
	@Override
	public void onBackPressed() {
		if (finished) {
			return;
		}
		finished = true;
		dismiss();
		task.onCanceled();
	}

	// Queued with the tone, not on its end, so a quick result is still said after it.
	void speakProgress() {
		TipManager.getInstance().playTone("[p50]", null);
		TipManager.getInstance().speak("正在" + message);
	}
}
