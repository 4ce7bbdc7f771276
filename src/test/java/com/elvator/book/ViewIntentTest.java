package com.elvator.book;

import static com.elvator.Gestures.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvator.Gestures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {
	/** Another app hands the document over: ACTION_VIEW, resolved by the manifest's filters. */
	static void view(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain");
		android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		Robolectric.buildActivity(BookContentRead.class, intent.setClassName(info.packageName, info.name)).setup();
	}

	@Test
	public void opensAFileUriAndAMediaContentUri() throws Exception {
		Gestures.installSpeech();
		Gestures.installMediaStore();
		File card = Gestures.storage();
		File a = BookshelfTest.lines(new File(card, "下载/山居.txt"), "山中有雨");
		File b = BookshelfTest.lines(new File(card, "书库/水边.txt"), "水边有花");
		view(Uri.fromFile(a));
		assertTrue(BookshelfTest.page(), BookshelfTest.page().startsWith("第0行，山中有雨。"));
		ContentValues v = new ContentValues();
		v.put("_data", b.getAbsolutePath());
		view(RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v));
		assertTrue(BookshelfTest.page(), BookshelfTest.page().startsWith("第0行，水边有花。"));
		assertEquals(2, spoken().stream().filter(t -> t.startsWith("阅读界面，第1页,")).count());
		assertEquals("[山居|" + a + ", 水边|" + b + "]",
				BookshelfTest.query("select setname, bookpath from table_bookset s join table_books b on b.setid = s._id order by s._id").toString());
	}
}
