/*
 * Tests the main menu that the launcher opens and the update check it starts. The first test
 * checks the spoken screen name and the nine rows, then checks that a left swipe finishes the
 * activity. launchAndCheck records the live threads before launching, joins the new ones
 * afterwards and idles the main looper, so any dialog the check posts is showing before the test
 * looks. The update test runs the check twice. The first server serves a version file with
 * versionCode 1 and must bring no dialog. The default ReplacementServer must bring an offer of
 * version 1.1.
 */
package com.elvator.book;

import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvator.Gestures;
import com.elvator.stubs.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartMenuTest {
	@Test
	public void launcherOpensOnTheMainMenuAndBackOnItClosesIt() throws Exception {
		Gestures.installSpeech();
		BookList menu = Gestures.launch();
		assertEquals(Arrays.asList("选择书目主界面"), spoken());
		assertEquals(Arrays.asList("选择书目", "本地书架", "本地书签", "网络书城", "网络书架", "网络书签", "云同步", "下载管理", "读书设置"),
				rows(menu.mListView));
		// A downward swipe makes the menu repeat its current row, which becomes the second spoken
		// text.
		swipe(menu.mListView, 0, 300);
		assertEquals("选择书目", spoken().get(1));
		swipe(menu.mListView, -500, 0);
		assertTrue(menu.isFinishing());
	}

	/** Starts the launcher and waits for the update check that its onCreate started on a thread of its own. */
	private static BookList launchAndCheck() throws Exception {
		// Only threads absent from this snapshot and carrying Java's default name prefix Thread-
		// are joined, so long-lived threads of the test runner are left alone.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		BookList menu = Gestures.launch();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Each join waits at most 20 seconds; a check that takes longer is simply no longer
			// waited for.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	@Test
	public void anUpdateIsOfferedOnlyWhenTheServersVersionIsNewerThanTheApps() throws Exception {
		File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data");
		new File(data, "update.example/app").mkdirs();
		// With versionCode 1 on the server, the server is not newer than the app, so no dialog may
		// appear.
		Files.write(new File(data, "update.example/app/book.json").toPath(), "{\"versionCode\": 1, \"versionName\": \"1.0\"}".getBytes());
		ReplacementServer server = new ReplacementServer(data);
		server.start();
		try {
			launchAndCheck();
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			server.stop();
		}
		server = new ReplacementServer();
		server.start();
		try {
			launchAndCheck();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(spoken().contains("无障碍读书有新版本1.1，新增朗读速度调节，修正了若干问题，是否立即更新？，右划确定,左划取消"));
		} finally {
			server.stop();
		}
	}
}
