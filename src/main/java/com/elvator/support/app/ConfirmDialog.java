/*
 * Shows a question in a FullScreenDialog with no title. The message scrolls in the space above the
 * buttons, and the spoken prompt adds the swipe hints to it. open sets the listener before show,
 * so the result reaches it.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows and speaks a question; the listener gets true on confirm, false on cancel or back.
 */
public class ConfirmDialog extends FullScreenDialog {
	private final String message;

	private ConfirmDialog(Activity activity, String message) {
		super(activity, null);
		this.message = message;
	}

	public static void open(Activity activity, String message, onResultListener listener) {
		ConfirmDialog dialog = new ConfirmDialog(activity, message);
		dialog.setOnResultListener(listener);
		dialog.show();
	}

	@Override
	protected void onCreateContent(LinearLayout layout) {
		// the message can be long
		ScrollView scrollView = new ScrollView(getContext());
		TextView textView = new TextView(getContext());
		textView.setText(message);
		scrollView.addView(textView);
		bindGestures(scrollView);
		// Height 0 with weight 1 gives the message the space left after the buttons, so long text
		// scrolls instead of pushing the buttons off screen.
		layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	@Override
	protected String getPromptText() {
		return message + "，右划确定,左划取消";
	}
}
