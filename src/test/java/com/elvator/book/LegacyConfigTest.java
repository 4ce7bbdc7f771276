/*
 * Starts the application with an old serialized config.data already in its files folder. It checks
 * that the values end up in the default SharedPreferences and in BookApplication's getters, and
 * that a second start does not move them again over a value the user has changed since.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class LegacyConfigTest {
	/** The app as an older version left it: files/config.data is there before BookApplication starts. */
	public static class UpgradedApp extends BookApplication {
		@Override
		protected void attachBaseContext(Context base) {
			super.attachBaseContext(base);
			BookList.MusicFileItem wave = new BookList.MusicFileItem();
			wave.fileName = "海浪.mp3";
			wave.filePath = "/sdcard/Music";
			BookList.BookFileItem book = new BookList.BookFileItem();
			book.fileName = "山居笔记.txt";
			book.filePath = "/sdcard/书/山居笔记.txt";
			book.timestamp = 1234;
			// The test expects this value back as the book's current page number.
			book.fileType = 7;
			Hashtable<String, Object> config = new Hashtable<>();
			config.put("bookfontsize", 96);
			config.put("AutoReadNextValue", false);
			config.put("BookLastSearchFolder", "/sdcard/书");
			config.put("BgMusicPosition", wave);
			config.put("BgMusicList", new ArrayList<>(Arrays.asList(wave)));
			config.put("BookList", new ArrayList<>(Arrays.asList(book)));
			// The settings are written with Java serialization as one Hashtable of keys to values.
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), "config.data")))) {
				out.writeObject(config);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	@Config(application = UpgradedApp.class)
	public void legacySettingsMoveIntoThePreferencesOnce() {
		BookApplication app = (BookApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(96, prefs.getInt("bookfontsize", 0));
		assertFalse(prefs.getBoolean("AutoReadNextValue", true));
		assertEquals("/sdcard/书", prefs.getString("BookLastSearchFolder", null));
		// The background-music entries come back through the app's own getters, not through the
		// preferences.
		assertEquals("海浪.mp3", app.getBgMusicPosition().getBgMusicName());
		assertEquals("/sdcard/Music", app.getBgMusicList().get(0).getPathName());
		assertEquals("山居笔记.txt", app.getBookList().get(0).getBookName());
		assertEquals(7, app.getBookList().get(0).getCurrentPageNumber());

		// a second start, after the user changed a moved setting
		app.putInt("bookfontsize", 24);
		// onCreate is called again by hand; if the file were moved a second time, the font size
		// would go back to 96.
		app.onCreate();
		assertEquals(24, prefs.getInt("bookfontsize", 0));
	}
}
