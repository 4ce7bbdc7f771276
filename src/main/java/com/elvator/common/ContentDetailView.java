/*
 * Builds a scrollable text screen in code from the intent's "ContentDetail" string. That text
 * becomes the enter string, so the base activity reads it on resume, and a tap handler cuts in to
 * read it again.
 */
package com.elvator.common;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvator.common.gesture.GestureActions;
import com.elvator.common.gesture.GestureManager;
import com.elvator.common.gesture.GestureState;

/**
 * 显示并朗读 extra "ContentDetail" 中的长文本；单击重读，左滑返回。
 */
public class ContentDetailView extends TouchFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is null when the extra is absent. In that case nothing is spoken on resume and taps
		// do nothing.
		final String detail = getIntent().getStringExtra("ContentDetail");
		ScrollView scrollView = new ScrollView(this);
		TextView textView = new TextView(this);
		textView.setTextSize(20);
		textView.setPadding(16, 16, 16, 16);
		textView.setText(detail);
		scrollView.addView(textView);
		setContentView(scrollView);
		// 进入或回到界面时朗读全文
		mEnterString = detail;
		mContextHelpString = "详细内容界面，单击重新朗读，左滑返回";

		// 左滑由 GestureManager 的缺省动作交给 onBackPressed
		GestureManager gestureManager = new GestureManager(this, scrollView);
		// speakImmediately flushes current speech, so repeated taps restart the reading from the
		// top instead of queueing copies.
		gestureManager.registerHandler(GestureActions.TAP, new GestureManager.GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureState.GestureEvent gesture) {
				if (detail != null) {
					TipManager.getInstance().speakImmediately(detail);
				}
			}
		});
	}
}
