/*
 * Opens ContentDetailView with a text in the "ContentDetail" extra and checks that the text is
 * both shown and spoken.
 */
package com.elvator.common;

import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailViewTest {
	@Test
	public void opensWithItsTextAndSaysIt() {
		String text = "这是一本写江南小镇四季风物的散文集。";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentDetailView.class).putExtra("ContentDetail", text);
		ContentDetailView view = Robolectric.buildActivity(ContentDetailView.class, intent).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		// The text view is the first child of the content view's first child.
		assertEquals(text, ((TextView) scroll.getChildAt(0)).getText().toString());
		// The text must be the last spoken line, so nothing is spoken after it.
		assertEquals(text, spoken().get(spoken().size() - 1));
	}
}
