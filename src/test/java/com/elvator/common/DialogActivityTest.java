/*
 * Checks DialogActivity as a confirmation prompt. The "PromptString" extra is shown and spoken
 * with the swipe hint appended. A right swipe on its layout finishes with RESULT_OK, and a left
 * swipe finishes with RESULT_CANCELED and speaks a cancel line.
 */
package com.elvator.common;

import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
	/**
	 * Builds a fresh dialog with the same prompt on each call, since the first one has already
	 * finished before the second swipe.
	 */
	private DialogActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
				.putExtra("PromptString", "确定要删除书集《山居笔记》吗？");
		return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
	}

	@Test
	public void confirmationShowsAndSaysItsPromptAndAnswersTheGestures() {
		DialogActivity dialog = open();
		String prompt = "确定要删除书集《山居笔记》吗？右划确定,左划取消！";
		assertEquals(prompt, ((TextView) dialog.findViewById(CommonIds.text)).getText().toString());
		assertTrue(spoken().toString(), spoken().contains(prompt));

		// A positive x offset is a right swipe, which confirms.
		swipe(dialog.findViewById(CommonIds.linearlayout), 500, 0);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		DialogActivity other = open();
		// A negative x offset is a left swipe, which cancels.
		swipe(other.findViewById(CommonIds.linearlayout), -500, 0);
		assertTrue(other.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
		assertTrue(spoken().contains("取消,返回"));
	}
}
