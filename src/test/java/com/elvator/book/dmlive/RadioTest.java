/*
 * Walks the radio catalogue served by a ReplacementServer that is started before and stopped after
 * each test. Rows arrive in the background, so every expectation goes through shows(), which waits
 * until the list holds exactly the wanted rows. The test goes down from station to part, program
 * list and paged programs, then checks that a stopped source fails to give a link. It opens a
 * replay layer and checks the logged download url. Finally it backs out three levels and searches.
 */
package com.elvator.book.dmlive;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.swipe;
import static com.elvator.Gestures.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.elvator.Gestures;
import com.elvator.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** 网络电台 started by intent, browsing the radio catalogue of the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	private final ReplacementServer server = new ReplacementServer();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Compares for equality, so a missing row, an extra row or a different order keeps it waiting.
	 */
	private static void shows(ListView list, String... rows) throws InterruptedException {
		List<String> want = Arrays.asList(rows);
		waitFor(() -> want.equals(rows(list)));
	}

	@Test
	public void stationsPartsPagedSourcesLayersSearchAndTheLinkOfASource() throws Exception {
		Gestures.signApp();
		Gestures.installSpeech();
		ListView list = Robolectric.buildActivity(DMLiveMainActivity.class, new Intent()).setup().get().mListView;
		shows(list, "城市之声", "乡村广播");
		assertTrue(spoken().contains("网络电台界面"));
		choose(list, "城市之声");
		shows(list, "搜索节目", "新闻", "戏曲曲艺");
		choose(list, "新闻");
		shows(list, "本地新闻", "天气交通");
		choose(list, "本地新闻");
		shows(list, "早间新闻,每天七点", "午间快讯,每天十二点", "交通路况,停播", "加载更多");
		choose(list, "加载更多");
		shows(list, "早间新闻,每天七点", "午间快讯,每天十二点", "交通路况,停播", "晚间新闻,每天十九点", "新闻回放,往期节目");
		choose(list, "交通路况");
		// 交通路况 is listed as 停播; choosing it only speaks 获取链接失败.
		waitFor(() -> spoken().contains("获取链接失败"));
		choose(list, "新闻回放");
		shows(list, "昨日新闻,回放", "上周新闻,回放");
		choose(list, "昨日新闻");
		// The source's link is seen through the log under tag Util_, whose message must end with
		// the replay url.
		waitFor(() -> ShadowLog.getLogsForTag("Util_").stream().anyMatch(l -> l.msg.endsWith("downloadUrl:http://radio.example/replay/c51.mp3")));

		// Three left swipes climb from the replay list back to the station's part list.
		for (int i = 0; i < 3; i++) swipe(list, -500, 0);
		shows(list, "搜索节目", "新闻", "戏曲曲艺");
		choose(list, "搜索节目");
		Gestures.input("新闻");
		// Search results are paged too, ending with 加载更多.
		shows(list, "早间新闻,每天七点", "晚间新闻,每天十九点", "新闻回放,往期节目", "加载更多");
	}
}
