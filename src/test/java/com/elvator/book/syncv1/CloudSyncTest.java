/*
 * Drives the cloud-sync screen under Robolectric and reads what the app says back through
 * Gestures.spoken, so each test calls Gestures.installSpeech first. The first test seeds three
 * things: a bookset row, a record through RecordProvider and a font-size preference. It backs them
 * up after the metered-network question, changes all three, restores the backup and checks that
 * each value comes back. The second test checks that without a token the screen speaks a sign-in
 * prompt and finishes, and that on Wi-Fi the backup starts without the traffic question. The third
 * resolves the "action.transfer" intent as another app would and reads the returned content URI as
 * a ZIP.
 */
package com.elvator.book.syncv1;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.elvator.Gestures;
import com.elvator.book.BookList;
import com.elvator.book.BookshelfDbHelper;
import com.elvator.book.records.RecordProvider;
import com.elvator.support.auth.NewDAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 云同步 from the main menu: sign in, back up to the cloud, restore a stored backup. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Inserts one bookset row named set by plain SQL on the shared database, with last_readed
	 * fixed at 1, so the shelf has content to back up or to compare after a restore.
	 */
	private static void shelf(String set) {
		BookshelfDbHelper.getSharedDatabase(RuntimeEnvironment.getApplication())
				.execSQL("insert into table_bookset(setname, last_readed) values(?, 1)", new Object[] {set});
	}

	@Test
	public void syncItemSignsInBacksUpAfterTheDataQuestionAndRestoresShelfAndSettings() throws Exception {
		Gestures.installSpeech();
		shelf("山居笔记");
		ContentValues mark = new ContentValues();
		mark.put("bookitem", "{\"bookName\":\"江村纪事\"}");
		app.getContentResolver().insert(RecordProvider.myRecordsUri, mark);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the value 48 is already stored when the backup is taken.
		prefs.edit().putInt("bookfontsize", 48).commit();
		BookList home = Gestures.launch();
		choose(home.mListView, "云同步");
		// The menu item starts the sync activity; waiting until home has a next started activity
		// lets Gestures.started build it.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Syncv1Activity sync = Gestures.<Syncv1Activity>started(home).get();
		// With no backup yet the list holds a single row that reports an empty cloud.
		assertEquals(Arrays.asList("同步备份到云端,云端还没有备份"), rows(sync.mListView));

		choose(sync.mListView, "同步备份到云端");
		// Robolectric's network is a mobile one
		waitFor(() -> spoken().stream().anyMatch(s -> s.matches("本次同步备份大概需要.+的流量,确定开始同步吗\\?，右划确定,左划取消")));
		// Answers the traffic question with the confirming gesture.
		Gestures.confirm();
		waitFor(() -> spoken().contains("同步备份成功"));
		List<String> rows = rows(sync.mListView);
		assertEquals("同步备份到云端,云端有1个备份", rows.get(0));
		// After one backup there are exactly two rows: the action row and one backup row whose
		// text ends in a size in B or kB, such as "备份…,12.5 kB".
		assertTrue(rows.toString(), rows.size() == 2 && rows.get(1).matches("备份.+,[\\d.]+ k?B"));

		// Changes all three stored items so the restore has something to undo: the shelf is
		// replaced, the records are deleted and the font size moves from 48 to 60.
		BookshelfDbHelper.getSharedDatabase(app).execSQL("delete from table_bookset");
		shelf("新书集");
		app.getContentResolver().delete(RecordProvider.myRecordsUri, null, null);
		prefs.edit().putInt("bookfontsize", 60).commit();
		// Row 1 is the single backup listed above; picking it starts the restore.
		Gestures.pick(sync.mListView, 1);
		waitFor(() -> spoken().contains("恢复数据成功"));
		assertEquals(48, prefs.getInt("bookfontsize", 0));
		Cursor marks = app.getContentResolver().query(RecordProvider.myRecordsUri, new String[] {"bookitem"}, null, null, null);
		assertTrue(marks.moveToFirst() && marks.getString(0).contains("江村纪事"));
		marks.close();
		choose(home.mListView, "本地书架");
		// The local shelf lists 山居笔记 and not 新书集, so the restore replaced the bookset table rather
		// than merging into it.
		assertEquals(Arrays.asList("搜索", "添加图书到书架", "山居笔记"), rows(home.mListView));
	}

	@Test
	public void withoutATokenItAsksToSignInAndOnWifiItBacksUpWithoutAsking() throws Exception {
		Gestures.installSpeech();
		// Clearing the singleton's token makes the activity, built here without a token extra,
		// speak the sign-in prompt and finish at creation.
		NewDAuth.getInstance().setAuthToken(null);
		Syncv1Activity sync = Robolectric.buildActivity(Syncv1Activity.class).setup().get();
		assertTrue(spoken().contains("您需要先登录云服务"));
		assertTrue(sync.isFinishing());

		shelf("山居笔记");
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Makes the shadow connectivity manager report a connected Wi-Fi network, so the
		// metered-traffic question should not come up.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// This time the token arrives as the "token" extra instead of through the singleton.
		sync = Robolectric.buildActivity(Syncv1Activity.class, new Intent().putExtra("token", "t1")).setup().get();
		choose(sync.mListView, "同步备份到云端");
		waitFor(() -> spoken().contains("同步备份成功"));
		// No spoken line mentions 流量, so the traffic question was never asked.
		assertFalse(spoken().stream().anyMatch(s -> s.contains("流量")));
		assertEquals("同步备份到云端,云端有1个备份", rows(sync.mListView).get(0));
	}

	@Test
	public void anotherAppAskingForTheBackupGetsAReadableZip() throws Exception {
		Gestures.installSpeech();
		shelf("山居笔记");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("bookfontsize", 48).commit();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		other.startActivityForResult(new Intent("action.transfer"), 7);
		Intent request = shadowOf(other).getNextStartedActivityForResult().intent;
		// Resolves the implicit intent through the package manager as Android would for a caller,
		// then builds whichever activity answers it with the request's extras and the resolved
		// component.
		ComponentName target = app.getPackageManager().resolveActivity(request, 0).activityInfo.getComponentName();
		Activity sync = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), new Intent(request).setComponent(target)).setup().get();
		waitFor(sync::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
		Intent result = shadowOf(sync).getResultIntent();
		assertEquals("content://com.elvator.book.fileprovider/cache/book.zip", result.getData().toString());
		// The result is a FileProvider URI under the cache path, and the read-grant flag lets the
		// caller open it.
		assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		List<String> names = new ArrayList<>();
		// read as the other app would; left open: closing a file descriptor here needs --add-opens java.base/java.io
		byte[] bytes = app.getContentResolver().openInputStream(result.getData()).readAllBytes();
		try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
		}
		// The ZIP holds exactly the shelf database and the default shared-preferences file, in
		// this order.
		assertEquals(Arrays.asList("bookshelf.db", "com.elvator.book_preferences.xml"), names);
	}
}
