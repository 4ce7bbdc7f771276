/*
 * Tests the 读书设置 submenu of the main menu by choosing rows by their text and then checking two
 * things: the default SharedPreferences that were written, and the "name,value" row labels that
 * echo them. Each test starts from settings(). After that, the same list view is refilled in place
 * as submenus open and close, so each choose call acts on whatever rows are showing at that
 * moment. The music test also drives the file picker activity and hands its result back to the
 * menu. The voice test resets a static preference it changed.
 */
package com.elvator.book;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvator.Gestures;
import com.elvator.support.tts.InVoiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest {
	/**
	 * Every test enters from the same point: the launched menu with 读书设置 chosen, so
	 * rows(menu.mListView) lists the settings.
	 */
	private BookList settings() throws Exception {
		BookList menu = Gestures.launch();
		choose(menu.mListView, "读书设置");
		return menu;
	}

	@Test
	public void aChosenReadingSettingIsStoredAndShown() throws Exception {
		BookList menu = settings();
		// subList(1, 7) skips row 0 and checks the next six settings with their default values,
		// e.g. font size 小 and the 羊皮纸 background.
		assertEquals(Arrays.asList("读书背景音乐", "定时睡眠,不定时睡眠", "自动阅读下一本,开启",
				"字体大小,小", "阅读背景,羊皮纸", "记忆上次阅读,开启"), rows(menu.mListView).subList(1, 7));
		// Choosing 字体大小 replaces the rows with exactly the three sizes; choosing 中 then stores 48
		// under bookfontsize and returns to the settings list.
		choose(menu.mListView, "字体大小");
		assertEquals(Arrays.asList("小", "中", "大"), rows(menu.mListView));
		choose(menu.mListView, "中");
		choose(menu.mListView, "自动阅读下一本");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
		// The fallback of 0 makes this fail if no size was written at all.
		assertEquals(48, prefs.getInt("bookfontsize", 0));
		// The fallback passed here is true, so the check only passes if false was actually stored
		// by toggling the row that started as 开启.
		assertFalse(prefs.getBoolean("AutoReadNextValue", true));
		assertTrue(rows(menu.mListView).containsAll(Arrays.asList("字体大小,中", "自动阅读下一本,关闭")));
		assertTrue(spoken().contains("已关闭"));
	}

	@Test
	public void backgroundMusicTurnsOnPicksAFileSetsTheVolumeAndDeletesOnlyPickedFiles() throws Exception {
		// A 100-byte file under Music is enough for the picker to list 海浪.mp3 by name.
		File music = new File(Gestures.storage(), "Music");
		music.mkdirs();
		Files.write(new File(music, "海浪.mp3").toPath(), new byte[100]);
		BookList menu = settings();
		choose(menu.mListView, "读书背景音乐");
		choose(menu.mListView, "播放背景音乐");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
		assertTrue(prefs.getBoolean("BookPlayBGMusic", false));
		choose(menu.mListView, "背景音乐音量");
		// Volume row 7 is stored as the float 0.7, compared within 0.001.
		choose(menu.mListView, "7");
		assertEquals(0.7f, prefs.getFloat("BgMusicVolum", 0), 0.001f);
		assertEquals(Arrays.asList("播放背景音乐,开启", "选择背景音乐,默认背景音乐", "背景音乐音量,7"), rows(menu.mListView));

		choose(menu.mListView, "选择背景音乐");
		choose(menu.mListView, "从SD卡中选取背景音乐");
		// The request intent is taken before the explorer is built, so the explorer's result can
		// be delivered against that same request below.
		Intent request = shadowOf(menu).peekNextStartedActivityForResult().intent;
		FileExplorer explorer = Gestures.<FileExplorer>started(menu).get();
		choose(explorer.mListView, "存储卡1");
		choose(explorer.mListView, "Music");
		choose(explorer.mListView, "海浪.mp3");
		ShadowActivity picker = shadowOf(explorer);
		// The picker's result code and intent are passed to the menu by hand, which then shows the
		// picked name and adds it to BgMusicList.
		shadowOf(menu).receiveResult(request, picker.getResultCode(), picker.getResultIntent());
		assertEquals("选择背景音乐,海浪.mp3", rows(menu.mListView).get(1));
		assertTrue(prefs.getString("BgMusicList", "").contains("海浪.mp3"));

		choose(menu.mListView, "选择背景音乐");
		assertEquals(Arrays.asList("默认背景音乐", "海浪.mp3", "从SD卡中选取背景音乐"), rows(menu.mListView));
		choose(menu.mListView, "海浪.mp3");
		choose(menu.mListView, "删除该背景音乐");
		// After deletion only the built-in entry and the picker row remain, and the stored
		// BgMusicPosition key is removed.
		assertEquals(Arrays.asList("默认背景音乐", "从SD卡中选取背景音乐"), rows(menu.mListView));
		assertFalse(prefs.contains("BgMusicPosition"));
		// 默认项没有删除菜单：点它即设为背景音乐并返回
		choose(menu.mListView, "默认背景音乐");
		assertEquals("选择背景音乐,默认背景音乐", rows(menu.mListView).get(1));
		assertTrue(prefs.getString("BgMusicList", "").contains("默认背景音乐"));
		// Collects the confirmations spoken across the whole test: turning on, the volume, the
		// deletion and the final choice.
		assertTrue(spoken().containsAll(Arrays.asList("已开启", "设置成功！", "背景音乐删除成功！", "背景音乐设置成功！")));
		choose(menu.mListView, "播放背景音乐");
		assertFalse(prefs.getBoolean("BookPlayBGMusic", true));
	}

	@Test
	public void theVoicePageOpensFromTheReadingSettingsAndStoresAChangedVoice() throws Exception {
		BookList menu = settings();
		choose(menu.mListView, "读书发音设置");
		assertTrue(spoken().contains("读书发音设置界面"));
		choose(menu.mListView, "发音引擎");
		choose(menu.mListView, "中英双发音人");
		assertTrue(spoken().contains("设置成功"));
		assertEquals("发音引擎,中英双发音人", rows(menu.mListView).get(0));
		// A left swipe backs out to the reading-settings list, whose first row now carries the
		// chosen engine as its value.
		swipe(menu.mListView, -500, 0);
		assertEquals("读书发音设置,中英双发音人", rows(menu.mListView).get(0));
		// appPreference is static: Robolectric binds it to the first test's application, so it is read here, not that test's file
		assertEquals(InVoiceEngine.DoubleVoice, BookVoiceConfig.appPreference.getInVoiceEngine());
		// Puts the static preference back to SingleVoice so a later test that reads the same
		// object does not see DoubleVoice.
		BookVoiceConfig.appPreference.setInVoiceEngine(InVoiceEngine.SingleVoice);
	}
}
