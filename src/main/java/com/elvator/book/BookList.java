/*
 * Builds a spoken, menu-driven front screen for a reading app. Its levels cover opening book
 * files, a database-backed shelf of book sets, bookmarks, reading records, sync, downloads and
 * reading settings. Each level is a MenuLevel that pairs a click listener with either string ids
 * or an ItemListLoader that refills mItemList; listeners push deeper levels with
 * notifyNewLevelEnter and pop with notifyBackToPreviousLevel. Choices made at one level are kept
 * in fields such as currentBookSetId, selectedBookIndex, selectedBookmark and encodeBookId, which
 * later levels and onActivityResult read, so those listeners must run in menu order. Destructive
 * actions go through a confirmation activity and are carried out in onActivityResult, keyed by
 * request code.
 */
package com.elvator.book;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.records.RecordsListActivity;
import com.elvator.book.syncv1.Syncv1Activity;
import com.elvator.common.AppUpdater;
import com.elvator.common.CmdItem;
import com.elvator.common.CommonUtil;
import com.elvator.common.DialogActivity;
import com.elvator.common.FeedbackUtil;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TipManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class BookList extends CommonListActivity {
	/**
	 * Created in onCreate; onActivityResult calls installUpdate on it when request code 1000 comes
	 * back with RESULT_OK.
	 */
	private AppUpdater appUpdater;
	
	/**
	 * Set when the settings branch is entered from the main menu; onBackPressed clears it when
	 * leaving level 2.
	 */
	private boolean inBookSettings = false;
	
	/**
	 * Integer setting whose stored value is the list index: the ten labels pair one-to-one with
	 * prefValues 0 to 9, so choosing the 15-minute label stores 3. defaultIndex 0 also serves as
	 * the default stored value, so an unset key shows the no-auto-sleep label.
	 */
	SettingItem autoSleepSetting = new SettingItem(R.string.auto_sleep_time, 1, 0,
			"BookReadAutoSleepValue", new int[] {R.string.no_auto_sleep, R.string.auto_sleep_5min,
			R.string.auto_sleep_10min, R.string.auto_sleep_15min, R.string.auto_sleep_20min,
			R.string.auto_sleep_30min, R.string.auto_sleep_45min, R.string.auto_sleep_60min,
			R.string.auto_sleep_90min, R.string.auto_sleep_120min }, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, null,
			R.string.auto_sleep_time_w, ", " + "该界面是个列表界面，用于设置是否在一定的时间之后停止读书并进入睡眠状态。");
	
	/**
	 * Boolean setting: boolValues {true, false} line up with the open and close labels.
	 * defaultIndex 0 makes true the default, matching the true default that bookSettingsClick
	 * passes to toggleBoolSetting for this key.
	 */
	SettingItem autoReadNextSetting = new SettingItem(R.string.auto_read_next, 0, 0,
			"AutoReadNextValue", new int[] {R.string.open, R.string.close}, null,
			new boolean[]{true, false}, R.string.auto_read_next_w, ", " + "开启或关闭自动阅读下一本功能");

	/**
	 * Starts true and is cleared only in onPause, never set back, so onResume can reopen the last
	 * book only on the first resume of this instance.
	 */
	private boolean isActive = true;

	@Override
	protected void onPause()
	{
		super.onPause();
		isActive = false;
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Flips a stored boolean, speaks the new state and rebuilds the visible list in place.
	 * defaultValue must equal the default the loader uses for the same key, or the first toggle
	 * would flip a value other than the one shown. loader must be the loader that produced the
	 * visible list, because its output replaces mItemList before the adapter redraws.
	 */
	private void toggleBoolSetting(String key, boolean defaultValue, ItemListLoader loader) {
		boolean value = BookApplication.getInstance().getBoolean(key, defaultValue);
		BookApplication.getInstance().putBoolean(key, !value);
		// value is the old state, so a setting that was on announces that it is now off.
		TipManager.getInstance().speak(value ? "已关闭" : "已开启");
		loader.doSomethingWithItemList();
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Stored values are the font sizes themselves (24, 48, 96), not indexes. defaultIndex 24 is
	 * passed on as the default stored value, so an unset key resolves to the fontsize_24 label.
	 */
	SettingItem fontSizeSetting = new SettingItem(R.string.setfontsize, 1, 24, "bookfontsize",
			new int[]{R.string.fontsize_24, R.string.fontsize_48,
					R.string.fontsize_96}, new int[]{24, 48, 96}, null,
			R.string.setfontsize_w, ", " + "请选择字体级别");
	
	/**
	 * Seven background labels paired with stored values 0 to 6; the default 0 selects the first
	 * label.
	 */
	SettingItem backgroundModeSetting = new SettingItem(R.string.setbackgroundmode, 1, 0, "backgroundmode", new int[]{
			R.string.yangpizhi, R.string.shuimojiaonan, R.string.huyanmoshi, R.string.huadengchushang,
			R.string.fenhongjiyi, R.string.baisemosha, R.string.kafeishiguang}, new int[]{0, 1, 2, 3, 4, 5, 6}, null,
			R.string.setbackgroundmode_w, ", 该界面包含所有阅读背景，选中并点击，选择阅读背景方式。");
	
	/**
	 * True when bit 0x80 of the value is set. SettingItem.show uses it to require
	 * isPhoneAppNewEnough before saving certain voice-role values.
	 */
	private boolean hasFlag(int flag) {
		return (flag & 0x80) > 0;
	}
	
	/**
	 * Reads the installed version code of another package through FeedbackUtil and requires it to
	 * be strictly above 4238.
	 */
	private boolean isPhoneAppNewEnough() {
		int vc = FeedbackUtil.getVersionCode(mContext, "com.elvator.phoneapp");
		return vc > 4238;
	}

	/**
	 * Appends one CmdItem per title id to mItemList, in titleIds order, showing the current stored
	 * value as the item's value text. Each title id is matched to the SettingItem with the same
	 * titleStrId. Ids with no match, such as bg_music_setting in bookSettingIds, get a plain item
	 * with no value. Stored values are read with each SettingItem's own default, so the display
	 * agrees with later edits.
	 */
	void addSettingItems(int[] titleIds, SettingItem[] settingItems) {
		SettingItem item;

		for (int i = 0; i < titleIds.length; i++) {
			int j;
			for (j = 0; j < settingItems.length; j++) {
				if (titleIds[i] == settingItems[j].titleStrId) {
					item = settingItems[j];
					int selectValue;
					String value = null;
					// An item with neither boolValues nor prefValues shows the raw stored int, and
					// only when valueType is 1; with any other valueType it adds nothing to the
					// list.
					if (item.boolValues == null && item.prefValues == null) {
						if (item.valueType == 1) {
							selectValue = BookApplication.getInstance().getInt(item.prefKey, item.defaultIndex);
							mItemList.add(new CmdItem(titleIds[i], getString(titleIds[i]), String.valueOf(selectValue)));
						}
					} else {
						if (item.valueType == 0) {
							// The boolean default is boolValues[defaultIndex]. selectValue 1
							// (true) picks valueStrIds[0] and 0 picks valueStrIds[1], which suits
							// labels ordered on, then off, as in autoReadNextSetting.
							boolean selbool = BookApplication.getInstance().getBoolean(item.prefKey, item.boolValues[item.defaultIndex]);
							selectValue = selbool ? 1 : 0;
							value = getString(item.valueStrIds[1 - selectValue]);
							String title = getString(titleIds[i]);
							CmdItem cmdItem = new CmdItem(titleIds[i], title, value);
							// A title of the form 'name：on-text；off-text', with full-width colon
							// and semicolon, supplies detailedIntro: group 2 when the setting is
							// on, group 3 when off. For 'X：A；B' that is 'A' when on and 'B' when
							// off; a title without this shape leaves detailedIntro unset.
							Matcher m = separator_pattern.matcher(title);
							if (m.find()) {
								cmdItem.detailedIntro = m.group(selectValue != 0 ? 2 : 3);
							}
							mItemList.add(cmdItem);
						} else {
							// Integer settings look for the label whose prefValues entry equals
							// the stored value. With fontSizeSetting, a stored 48 matches index 1
							// and shows fontsize_48; a value matched nowhere leaves the value text
							// null.
							selectValue = BookApplication.getInstance().getInt(item.prefKey, item.defaultIndex);
							int resid = -1;
							for (int v = 0; v < item.prefValues.length; v++) {
								if (item.prefValues[v] == selectValue) {
									resid = item.valueStrIds[v];
									break;
								}
							}
							if (resid != -1) {
								value = getString(resid);
							}
							mItemList.add(new CmdItem(titleIds[i], getString(titleIds[i]), value));
						}
					}
					// Ends the inner search at the first match, leaving j below
					// settingItems.length so the fallback below is skipped.
					break;
				}
			}

			// j reaches settingItems.length only when no SettingItem matched this title id.
			if (j == settingItems.length) {
				mItemList.add(new CmdItem(titleIds[i], getString(titleIds[i])));
			}
		}
	}
	
	/**
	 * Matches only text that has a full-width colon followed later by a full-width semicolon, with
	 * something before, between and after them.
	 */
	Pattern separator_pattern = Pattern.compile("^(.+)：(.+)；(.+)$");
	/**
	 * Order of the settings rows after the voice row; bg_music_setting has no SettingItem and is
	 * shown without a value.
	 */
	int[] bookSettingIds = new int[]
			{ R.string.bg_music_setting, R.string.auto_sleep_time,
			R.string.auto_read_next, R.string.setfontsize, R.string.setbackgroundmode };

	/**
	 * Rebuilds the reading-settings list: the voice engine first, with the engine's name as value,
	 * then the rows of bookSettingIds, then remember-last-reading. bookSettingsClick redraws
	 * through this loader after every toggle.
	 */
	ItemListLoader bookSettingsLoader = new ItemListLoader() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
	        mItemList.add(new CmdItem(R.string.voice_setting, getString(R.string.voice_setting),
	        		BookVoiceConfig.appPreference.getInVoiceEngine().getName()));
			addSettingItems(bookSettingIds, new SettingItem[]
					{ autoSleepSetting, autoReadNextSetting, fontSizeSetting, backgroundModeSetting});
			
			// The true default here matches the one bookSettingsClick passes when toggling
			// remember_last_reading.
			boolean rememberLastReadingFlag = BookApplication.getInstance().getBoolean("remember_last_reading", true);
	        // The spoken text puts a note that the feature covers local books only before the
	        // row's description.
	        CmdItem lastReadingItem = new CmdItem(R.string.remember_last_reading, getString(R.string.remember_last_reading), rememberLastReadingFlag ? "开启" : "关闭") {

				@Override
				protected String getSpeakString() {
					return "记忆上次阅读，仅支持本地书籍，" + this.getDescription();
				}
	        	
	        };
	        // detailedIntro describes what the next toggle will do, so its text follows the
	        // current stored flag.
	        lastReadingItem.detailedIntro = rememberLastReadingFlag ? "关闭后，打开晨光读书进入读书主界面。" : "开启后，每次打开晨光读书都自动打开上次阅读过的图书。";
	        mItemList.add(lastReadingItem);
		}
	};
	
	/**
	 * bgMusicOperateClick maps a clicked position back through this array, so the order must match
	 * the menu built from it.
	 */
	int[] bgMusicOperateIds = new int[] { R.string.bg_music_seted,
			R.string.bg_music_delete };
	
	AdapterView.OnItemClickListener bgMusicOperateClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int itemId = bgMusicOperateIds[position];
			switch (itemId) {
			// Setting stores the entry as the current music, then pops two levels, past the music
			// list, back to the background-music menu.
			case R.string.bg_music_seted:
				BookApplication.getInstance().setBgMusicPosition(selectedBgMusic);
				TipManager.getInstance().speak("背景音乐设置成功！");
				notifyBackToPreviousLevel(BookList.this, 2);
				break;
			// The current music is matched on both pathName and BgMusicName, so a stored entry
			// that shares only one of them stays in place.
			case R.string.bg_music_delete:
				//若该音乐是当前设置的背景音乐，先清除该设置
				BgMusicItemWrap bgMusicItem = BookApplication.getInstance().getBgMusicPosition();
				if (bgMusicItem != null && bgMusicItem.pathName.equals(selectedBgMusic.pathName)
						&& bgMusicItem.BgMusicName.equals(selectedBgMusic.BgMusicName)
						)
				{
					BookApplication.getInstance().removeSetting("BgMusicPosition");
				}
				
				//之后移除该项音乐
				bgMusicList.remove(selectedBgMusic);
				//同时重新设置该音乐列表
				BookApplication.getInstance().setBgMusicList(bgMusicList);
				TipManager.getInstance().speak("背景音乐删除成功！");
				// Pops one level, back to the music list.
				notifyBackToPreviousLevel(BookList.this);
				break;
			}
		}
	};
	/**
	 * Working copy of the stored music list. The list loader, the list click handler and the
	 * picker result each reload it from BookApplication and write it back after every change.
	 */
	List<BgMusicItemWrap> bgMusicList;
	/**
	 * Entry picked in the music list; bgMusicOperateClick acts on it.
	 */
	private BgMusicItemWrap selectedBgMusic;
	/**
	 * Lists every stored music entry, then one command row whose id equals the entry count;
	 * bgMusicListClick treats that last position as the request to pick a file.
	 */
	ItemListLoader bgMusicListLoader = new ItemListLoader() {
		
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			
			//获取初始BgMusicItemWrap列表集合
			bgMusicList = BookApplication.getInstance().getBgMusicList();
			
			//列表尚未保存过时为空，需要手动构造一次列表
			if (bgMusicList == null) {
				// When nothing has been saved yet, a list holding only the default entry is built
				// and saved, so later reads return it. That entry stores the raw resource id as
				// its path and passes true as its third argument.
				bgMusicList = new ArrayList<BgMusicItemWrap>();
				//加入默认背景音乐项
				bgMusicList.add(new BgMusicItemWrap("默认背景音乐", String.valueOf(R.raw.bgmusic), true));
				//再次设置序列化集合
				BookApplication.getInstance().setBgMusicList(bgMusicList);
			}
			
			for(BgMusicItemWrap item: bgMusicList) {
				mItemList.add(item);
			}
			
			// With 3 stored entries this row has id 3 and sits at position 3, right after them.
			mItemList.add(new CmdItem(bgMusicList.size(), "从SD卡中选取背景音乐"));
		}
	};
	
	AdapterView.OnItemClickListener bgMusicListClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//重新加载，因为设置之后 BgMusicList 变化了
			bgMusicList = BookApplication.getInstance().getBgMusicList();
			//点击本地音乐设置音乐，点击最后一项进入选歌界面
			
			if ( position < bgMusicList.size() ) {
				//初始化选中的音乐
				selectedBgMusic = bgMusicList.get(position);
				
				//如果是默认项  则不能删除
				if (!selectedBgMusic.isLocal) {
					// Entries created with the third argument false, the files picked from
					// storage, open a submenu with set and delete options.
					ListTouchFormActivity.MenuLevel bgMusicOperate = new ListTouchFormActivity.MenuLevel(bgMusicOperateIds, 
							bgMusicOperateClick, null, null);
					bgMusicOperate.setStrings(getString(R.string.bg_music_operate), 
							getString(R.string.bg_music_operate) + "，该界面是个列表界面，包括设置为背景音乐和删除该背景音乐两个选项，选中并单击，进行不同的操作");
					notifyNewLevelEnter(BookList.this, bgMusicOperate);
				} else {
					// The default entry is set as current at once, with no delete option, then the
					// screen pops one level.
					BookApplication.getInstance().setBgMusicPosition(selectedBgMusic);
					TipManager.getInstance().speak("背景音乐设置成功！");
					notifyBackToPreviousLevel(BookList.this);
				}
				
			} else {
				// The trailing row opens the file explorer in mode 1, starting at the last music
				// folder if one is stored; the chosen file comes back in onActivityResult under
				// request code 8.
				Intent intent = new Intent(BookList.this, FileExplorer.class);
				String path = BookApplication.getInstance().getString("MusicFolder", null);
				if (path != null) {
					intent.putExtra("TargetPath", path);
				}
				intent.putExtra("InvokeType", 1);
				startActivityForResult(intent, 8);
			}
		}
	};
	
	/**
	 * Maps the clicked position through volumeIds to a volume from 0.1 to 1.0 in steps of 0.1.
	 * bgMusicLoader shows the volume times ten, so v5 is stored as 0.5 and listed as 5.
	 */
	AdapterView.OnItemClickListener volumeClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int item = volumeIds[position];
			// Stays 0 if the id matches none of the ten cases.
			float fvolume = 0f;
			switch (item){
			case R.string.v1:
				fvolume = 0.1f;
				break;
			case R.string.v2:
				fvolume = 0.2f;
				break;
			case R.string.v3:
				fvolume = 0.3f;
				break;
			case R.string.v4:
				fvolume = 0.4f;
				break;
			case R.string.v5:
				fvolume = 0.5f;
				break;
			case R.string.v6:
				fvolume = 0.6f;
				break;
			case R.string.v7:
				fvolume = 0.7f;
				break;
			case R.string.v8:
				fvolume = 0.8f;
				break;
			case R.string.v9:
				fvolume = 0.9f;
				break;
			case R.string.v10:
				fvolume = 1f;
				break;
			}
			BookApplication.getInstance().setBgMusicVolume(fvolume);
			TipManager.getInstance().speak("设置成功！");
			notifyBackToPreviousLevel(BookList.this);
		}
	};
	
	/**
	 * Order matches the volume menu; volumeClick indexes this array by position.
	 */
	private int[] volumeIds = new int [] {R.string.v1, R.string.v2, R.string.v3, R.string.v4, R.string.v5, R.string.v6, R.string.v7, R.string.v8, 
			R.string.v9, R.string.v10,};
	
	/**
	 * Builds the three-row background-music menu: the on/off switch, the chosen track and the
	 * volume. The switch's default false matches the one bgMusicClick passes to toggleBoolSetting.
	 */
	ItemListLoader bgMusicLoader = new ItemListLoader() {
		
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			
			boolean bgMusicOpen = BookApplication.getInstance().getBoolean("BookPlayBGMusic", false);
	        CmdItem musicItem = new CmdItem(R.string.play_bg_music, getString(R.string.play_bg_music), bgMusicOpen ? "开启" : "关闭");
			musicItem.detailedIntro = bgMusicOpen ? "关闭后，读书时不播放背景音乐。" : "开启后，读书同时播放背景音乐。";
	        mItemList.add(musicItem);
			
			// With no current track stored, the row names the default track.
			BgMusicItemWrap item = BookApplication.getInstance().getBgMusicPosition();
			mItemList.add(new CmdItem(R.string.bg_muisic_sel, getString(R.string.bg_muisic_sel),
					item != null ? item.BgMusicName : "默认背景音乐"));
			
			// The volume is shown as whole tenths: 0.5 becomes 5, and the int cast truncates.
			mItemList.add(new CmdItem(R.string.setvolum, getString(R.string.setvolum),
					String.valueOf((int)(BookApplication.getInstance().getBgMusicVolume() * 10))));
		}
	};

	/**
	 * Dispatches on the clicked row's cmdStrId rather than its position. The switch redraws in
	 * place; the other two rows push a new level whose title and spoken description come from
	 * setStrings.
	 */
	AdapterView.OnItemClickListener bgMusicClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			MenuLevel menu = null; 
			String title = null;
			String desc = null;
			
			int resId = ((CmdItem) mItemList.get(position)).cmdStrId;
			switch (resId) {
			case R.string.play_bg_music:
				toggleBoolSetting("BookPlayBGMusic", false, bgMusicLoader);
				return;
			case R.string.bg_muisic_sel:
				ItemListLoader loader = bgMusicListLoader;
				menu = new MenuLevel(null, bgMusicListClick, loader, loader);
				title = getString(R.string.bg_muisic_selview);
				desc = title + "，该界面是个列表界面，每项为一个背景音乐选项。选中并单击，设置读书背景音乐";
				break;
			case R.string.setvolum:
				menu = new MenuLevel(volumeIds, volumeClick, null, null);
				title = getString(R.string.setvolumview);
				desc = title + "，该界面是个列表界面，每个选项为一个音量值，选中并点击，设置背景音乐音量";
				break;
			default:
				return;
			}
			
			menu.setStrings(title, desc);
			notifyNewLevelEnter(BookList.this, menu);
		}
	};
	
	/**
	 * Routes rows of the settings list. remember_last_reading and auto_read_next both reach one
	 * toggleBoolSetting call with default true, the same default their loader uses. Multi-choice
	 * settings open their SettingItem menu, and background music pushes its own loader-driven
	 * level.
	 */
	AdapterView.OnItemClickListener bookSettingsClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			int resId = ((CmdItem) mItemList.get(position)).cmdStrId;
			String key = null;
			ItemListLoader loader = bookSettingsLoader;
			switch (resId) {
			case R.string.voice_setting:
				// Voice settings open a separate fragment bound to the shared voice preference.
				enter(new InVoiceEngineSettingsFragment(BookList.this, BookVoiceConfig.appPreference));
				return;
			case R.string.remember_last_reading:
				key = "remember_last_reading";
				break;
			case R.string.auto_read_next:
				key = "AutoReadNextValue";
				break;
			case R.string.auto_sleep_time:
				autoSleepSetting.show();
				return;
			case R.string.bg_music_setting: {
				loader = bgMusicLoader;
				MenuLevel  menu = new MenuLevel(null, bgMusicClick, loader, loader);
				menu.setStrings(getString(R.string.play_bg_music_w), getString(R.string.play_bg_music_w));
				notifyNewLevelEnter(BookList.this, menu);
				return;
			}
			case R.string.setbackgroundmode:
				backgroundModeSetting.show();
				return;
			case R.string.setfontsize:
				fontSizeSetting.show();
				return;
			default:
				return;
			}
			
			toggleBoolSetting(key, true, loader);
		}
	};

	/**
	 * Describes one multi-choice setting. valueStrIds are the choice labels. prefValues (int
	 * settings, valueType 1) or boolValues (valueType 0) hold, at the same index, the value stored
	 * under prefKey for each label. titleResId titles the choice screen and introText is appended
	 * to that title as the spoken description, which is why each introText starts with a comma.
	 */
	class SettingItem {
		int titleStrId;
		int valueType;
		int[] valueStrIds;
		int defaultIndex;
		String prefKey;
		int[] prefValues;
		boolean[] boolValues;
		int titleResId;
		String introText;
		/**
		 * Built anew on every call to show().
		 */
		AdapterView.OnItemClickListener clickListener;

		SettingItem(int titleStrId, int valueType, int defaultIndex, String prefKey,
				int[] valueStrIds, int[] prefValues, boolean[] boolValues, int titleResId, String introText) {
			this.titleStrId = titleStrId;
			this.valueType = valueType;
			this.valueStrIds = valueStrIds;
			this.defaultIndex = defaultIndex;
			this.prefKey = prefKey;
			this.prefValues = prefValues;
			this.boolValues = boolValues;
			this.titleResId = titleResId;
			this.introText = introText;
		}

		/**
		 * Pushes a level listing valueStrIds. A click finds the label's index in valueStrIds,
		 * stores the value at that index under prefKey, speaks and pops one level. A label found
		 * nowhere stores nothing, but the screen still pops.
		 */
		void show() {
			clickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int resid = ((CmdItem) mItemList.get(position)).cmdStrId;

					// 对于VoiceRole，传进来的是valueStrIds的index，
					// 需转换为对应的resource Id
					if (titleStrId == R.string.voicerole) {
						resid = valueStrIds[resid];
					}

					for (int i = 0; i < valueStrIds.length; i++) {
						if (valueStrIds[i] == resid) {
							if (valueType == 0) {
								BookApplication.getInstance().putBoolean(prefKey, boolValues[i]);
							} else {//int
								if (titleStrId == R.string.voicerole) {//特殊处理
									// A voice role with bit 0x80 set is saved only if
									// isPhoneAppNewEnough passes; otherwise a prompt is spoken and
									// the menu stays open.
									int newVoiceRole = prefValues[i];
									if (hasFlag(newVoiceRole)) {//需要高版本PhoneApp支持
										if (isPhoneAppNewEnough() == false) {
											TipManager.getInstance().speakPrompt("请安装最新版晨光安卓后再试!");
											return;
										}
									}
									BookApplication.getInstance().putInt(prefKey, prefValues[i]);
								} else {
									BookApplication.getInstance().putInt(prefKey, prefValues[i]);
								}
							}
							break;
						}
					}
					TipManager.getInstance().speak("返回");
					notifyBackToPreviousLevel(BookList.this);
				}
			};
			
			MenuLevel menu = new MenuLevel(valueStrIds, clickListener, null, null);

			String title = getString(titleResId);
			menu.setStrings(title, title + introText);
			notifyNewLevelEnter(BookList.this, menu);
		}
	}
			
	/**
	 * Dispatches on the cmdStrId of the main-menu rows. Some rows start other activities directly,
	 * the bookshelf enters a CommonListFragment, and settings and bookmarks push list levels.
	 */
	AdapterView.OnItemClickListener mainMenuClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = null;
			MenuLevel menu = null; 
			String title = null;
			String desc = null;
			
			int resId = ((CmdItem) mItemList.get(position)).cmdStrId;
			switch (resId)
			{
			case R.string.openbookfolder:
		        // The book file explorer needs storage. It opens in mode 2 at the last searched
		        // folder, and no result is expected back.
		        if(CommonUtil.hasSdCard(BookList.this))
		        {
					TipManager.getInstance().speak("进入");
					intent = new Intent(getApplication(), FileExplorer.class);
					String path = BookApplication.getInstance().getString("BookLastSearchFolder", null);
					if (path != null) {
						intent.putExtra("TargetPath", path);
					}
					intent.putExtra("InvokeType", 2);
					startActivity(intent);
		        }else{
					TipManager.getInstance().speak("没有找到数据卡。");
				}	
				break;
			case R.string.local_bookshelf:
				showBookSetList(null);
				break;
			case R.string.booksettings:
				TipManager.getInstance().speak("进入");
				// Marks the settings branch as open; onBackPressed clears the flag.
				inBookSettings = true;
				ItemListLoader loader = bookSettingsLoader;
				menu = new MenuLevel(null, bookSettingsClick, loader, loader);
				title = getString(R.string.booksettings);
				desc = title + "，该界面是个列表界面，自上而下排布的是读书发音角色、读书发音速度、读书读屏音量、读书读屏音调、读书数字读法、读书单词发音格式、读书发音风格、读书朗读音效、读书背景音乐和读书定时睡眠共十个列表项。选中并单击，进入对应的设置界面";
				menu.setStrings(title, desc);
				notifyNewLevelEnter(BookList.this, menu);
				break;
			case R.string.bookmarks:
				// Bookmarks are counted first because bookmarkListLoader reads the first row
				// without checking for one, so the list is entered only when at least one bookmark
				// exists.
				Cursor cursor = BookshelfDbHelper.queryBookmarks(BookList.this);
				int bookmarkCount = cursor.getCount();
				cursor.close();
				if (bookmarkCount > 0) {
					loader = bookmarkListLoader;
					menu = new MenuLevel(null, bookmarkClick, loader, loader);
					title = getString(R.string.bookmarks_w);
					desc = getString(R.string.bookmarks_w) + ", 列出所有标签,选中并点击,进入标签操作界面";
					menu.setStrings(title, desc);
					notifyNewLevelEnter(BookList.this, menu);
				} else {
					TipManager.getInstance().speak("您没有保留任何本地书签");
				}
				break;
			case R.string.readmybooks:
				// The records list opens in mode 2 here and in mode 1 for readrecords.
				RecordsListActivity.startRecordsList(BookList.this, 2);
				break;
			case R.string.readrecords:
				RecordsListActivity.startRecordsList(BookList.this, 1);
				break;
			case R.string.downloadmanager:
				intent = new Intent(BookList.this, DownloadMainActivity.class);
				startActivity(intent);
				break;
			case R.string.booknetwork:
				BookStoreListActivity.launchWithNotice(BookList.this);
				break;
			case R.string.item_sync: {
				// Cloud login through NewDAuth. postTask opens the sync screen on code 200 and
				// otherwise speaks the returned text if it is not empty; runAfter always returns
				// 200.
				NewDAuth.getInstance().loginCloud(BookList.this, BookList.this.getPackageName(), new IDAuthTask() {

					@Override
					public void postTask(Context context, int code, String json) {
						if (code == 200) {
							context.startActivity(new Intent(context, Syncv1Activity.class));
						} else {
							if (!Fusion.isEmpty(json)) {
								Fusion.syncForceTTS(json);
							}
						}
					}

					@Override
					public int runAfter(Context context, AsyncTaskDialog dialog, String json) {
						return 200;
					}
				});

			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Order of the main-menu rows.
	 */
	private int[] mainMenuIds = new int[]{
			R.string.openbookfolder,
			R.string.local_bookshelf,
			R.string.bookmarks,
			R.string.booknetwork,
			R.string.readmybooks,
			R.string.readrecords,
			R.string.item_sync,
			R.string.downloadmanager,
			R.string.booksettings
	};
	
	/**
	 * List row for one bookmark. The path field holds the bookmark's description text, which the
	 * row shows as its description and speaks after the name. bookPath is the book file the reader
	 * opens, and pos is the reading position to resume from.
	 */
	class BookmarkItem extends ListItem {

		private int id;
		private String name = null;
		private String path = null;
		private int pos = 0;
		private String bookPath = null;

		public BookmarkItem(int _id, String _name, String _path, int _pos,
				String bookPath) {
			setId(_id);
			setName(_name);
			setPath(_path);
			setPos(_pos);
			setBookPath(bookPath);
		}
		public String getPath() {
			return path;
		}
		public void setPos(int _pos) {
			this.pos = _pos;
		}
		public void setPath(String _path) {
			this.path = _path;
		}

		public String getBookPath() {
			return bookPath;
		}

		public void setBookPath(String bookPath) {
			this.bookPath = bookPath;
		}
		public int getPos() {
			return pos;
		}

		@Override
		protected String getDescription() {
			return getPath();
		}

		public int getId() {
			return id;
		}

		@Override
		protected String getItem() {
			return getName();
		}

		public String getName() {
			return name;
		}

		@Override
		protected String getSpeakString() {
			// Spoken as the name, a comma, then the description text.
			return getName() + "," + getPath();
		}

		public void setId(int _id) {
			this.id = _id;
		}

		public void setName(String _name) {
			this.name = _name;
		}
	}
	
	/**
	 * Bookmark picked in the list; the operations menu and request code 14 in onActivityResult act
	 * on it.
	 */
	private BookmarkItem selectedBookmark = null;
	
	/**
	 * Fills the list from queryBookmarks with one BookmarkItem per row, in the query's order. The
	 * do-while reads a row before calling moveToNext, so the caller must make sure at least one
	 * bookmark exists, as mainMenuClick does.
	 */
	ItemListLoader bookmarkListLoader = new ItemListLoader() {
		
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			
			Cursor cursor = BookshelfDbHelper.queryBookmarks(BookList.this);
			cursor.moveToFirst();
			// Column indexes are looked up once, before the loop.
			int _idIndex = cursor.getColumnIndex("_id");
			int namIndex = cursor.getColumnIndex("bookname");
			int desIndex = cursor.getColumnIndex("bookmarksdescripsion");
			int posIndex = cursor.getColumnIndex("readprocess");
			int pthIndex = cursor.getColumnIndex("bookpath");
			
			do {
				int bookmarkId = cursor.getInt(_idIndex);
				String name = cursor.getString(namIndex);
				String desc = cursor.getString(desIndex);
				int pos = cursor.getInt(posIndex);
				String path = cursor.getString(pthIndex);
				
				// Mind the argument order: the description column goes into the item's path, and
				// bookpath goes into bookPath.
				mItemList.add(new BookmarkItem(bookmarkId, name, desc, pos, path));
				Log.e("st1", com.alibaba.fastjson.JSON.toJSONString(new BookmarkItem(bookmarkId, name, desc, pos, path)));
			} while (cursor.moveToNext());
			cursor.close();
		}
	};
	
	/**
	 * Remembers the clicked bookmark and pushes its operations menu. By the time the inner
	 * listener runs, mItemList holds the operations rows, so it reads cmdStrId from those rows.
	 */
	AdapterView.OnItemClickListener bookmarkClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedBookmark = (BookmarkItem) mItemList.get(position);
			Log.e("st1", com.alibaba.fastjson.JSON.toJSONString(selectedBookmark));
			int[] bookmarkOperateIds = {R.string.openbookmark, R.string.delete, R.string.deleteallbookmarks};

			AdapterView.OnItemClickListener bookmarkOperateClick = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int mItemId = ((CmdItem) mItemList.get(position)).cmdStrId;
		    		Intent intent = null;
					switch (mItemId) {
					case R.string.openbookmark:
						// Opening requires the book file to exist and be non-empty. It then looks
						// up the shelf entry for that path and starts reading at the bookmark's
						// stored position.
						File file = new File(selectedBookmark.getBookPath());
						if (!file.exists() || file.length() <= 0) {
							TipManager.getInstance().speak("文件不存在或文件为空");
							return;
						}

						CommonUtil.log("Util_", "--------------Start read bookmark--");
						BookInSelf bookInSelf = BookInSelf.checkBookInSelf(BookList.this, selectedBookmark.getBookPath());
						bookInSelf.setStartPos(selectedBookmark.getPos());
						BookContentRead.openBook(BookList.this, bookInSelf.bookpath, bookInSelf);
						break;
					case R.string.delete:
						// Deleting one bookmark, or all of them, is confirmed first; the dialog's
						// result comes back as request 14 or 15.
						intent=new Intent(BookList.this,DialogActivity.class);
						intent.putExtra("PromptString", "您确定要删除本地书签吗？");
						startActivityForResult(intent, 14);
						break;
					case R.string.deleteallbookmarks:
						intent=new Intent(BookList.this,DialogActivity.class);
						intent.putExtra("PromptString", "您确定要删除所有本地书签吗？");
						startActivityForResult(intent, 15);
						break;
					}
					
				}
			};
			
			MenuLevel menu = new MenuLevel(bookmarkOperateIds, bookmarkOperateClick, null, null);
			menu.setStrings(getString(R.string.bookmarkoperate_w), getString(R.string.bookmarkoperate_w) + ", 列出所有对标签的操作,选中并点击,进行相应的操作");
			notifyNewLevelEnter(BookList.this, menu);
		}
		
	};
	
    /**
     * At the top level the activity finishes; at deeper levels one level is popped and "返回" is
     * spoken.
     */
    @Override
    public void onBackPressed() {
    	if(mCurrentLevel == 1)
    	{
    		finish();
    	}else{
    		if (mCurrentLevel == 2 && inBookSettings) {
    			inBookSettings = false;
    		}
    		TipManager.getInstance().speak("返回");
        	notifyBackToPreviousLevel(this);
    	}
    }
    
	/**
	 * Book set chosen on the shelf. It is set in showBookSetList's default branch and used by the
	 * set menu, the book-list loader and the set deletions under request codes 10 and 11.
	 */
	private int currentBookSetId = 0;
	/**
	 * Book whose encoding encodeClick writes. It is set just before the encoding menu is pushed,
	 * either from a one-book set or from the selected book.
	 */
	private int encodeBookId = -1;
	
	/**
	 * Enters a bookshelf page. With search null it lists every set, most recently read first,
	 * under a search row (id -1) and an add-books row (id -2). With a search string it first
	 * checks for matches; if there are none it speaks a notice and enters nothing, otherwise it
	 * lists only the matching sets. Each search pushes another page on top of the shelf.
	 */
	private void showBookSetList(final String search)
	{
		String selection = null;
		String[] selectionArgs = null;
		if(search != null)
		{
			selection = "setname like ?";
			// '%%' is two LIKE wildcards and matches the same as one, so the term 'abc' finds any
			// set name containing 'abc'. The term is bound as an argument rather than pasted into
			// the SQL.
			selectionArgs = new String[]{"%%" + search + "%%"};
			
			Cursor cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query(
					"table_bookset", null, selection, selectionArgs, null, null, null);
			try {
				if (cursor.getCount() == 0) {
					Fusion.syncTTS("没有找到相关图书");
					return;
				}
			} finally {
				cursor.close();
			}
		}
	
		// Final copies for the anonymous fragment, which runs the query again each time it fills
		// its list.
		final String selection_final = selection;
		final String[] selectionArgs_final = selectionArgs;
		
		enter(new CommonListFragment(this)
		{
			@Override
			public void fillListView(List<ListItem> list)
			{
				boolean initial = (search == null);
				if (initial) {
					list.add(new CmdItem(-1, BookList.this.getString(R.string.search))); 
					list.add(new CmdItem(-2, BookList.this.getString(R.string.booktoshelf)));
				}
				String[] columns = new String[]{"_id", "setname"};
				Cursor cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query(
						"table_bookset", columns, selection_final, selectionArgs_final, null, null, "last_readed DESC");
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					do {
						int bookSetID =cursor.getInt(cursor.getColumnIndex("_id"));
						String BookSetName = cursor.getString(cursor.getColumnIndex("setname"));
						CmdItem  temp = new CmdItem(bookSetID,BookSetName);
						list.add(temp);
					}while (cursor.moveToNext());
				}
				cursor.close();
			}

			@Override
			public String getPromptText() {
				// The prompt depends on whether a filter was applied.
				return selection_final == null ? BookList.this.getString(R.string.bookshelf_w) : "搜索结果界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				int itemId = item.cmdStrId;
				switch (itemId) {
				case -1:
					InputDialog.setBackConfirm(false);
					// The typed text goes back into showBookSetList, which checks for matches and
					// pushes a results page.
					InputDialog.openInput(BookList.this, "请输入搜索关键字", null, null, 1, InputDialog.DefaultValidator,
							text -> showBookSetList(text));
					break;
				case -2:
					if (CommonUtil.hasSdCard(BookList.this)) {
				        TipManager.getInstance().speak("进入");
						Intent intent = new Intent(BookList.this.getApplication(), FileExplorer.class);
						String path = BookApplication.getInstance().getString("BookLastSearchFolder", null);
						if (path != null) {
							intent.putExtra("TargetPath", path);
						}
						// Add-books opens the file explorer in mode 5 for a result; request code 9
						// reloads the current page when it returns.
						intent.putExtra("InvokeType", 5);
						BookList.this.startActivityForResult(intent, 9);
					} else {
						TipManager.getInstance().speak("没有找到数据卡。");
					}
					break;
				default:
					// Any other id is a book set _id. An empty set stops here. A set with exactly
					// one book gets the book actions directly, while larger sets get the option to
					// open the set. The count is read from this cursor before it is closed.
					currentBookSetId = itemId;
					Cursor cursor;
					cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query(
							"table_books", null, "setid=" + currentBookSetId, null, null, null, "_id DESC");
					if(cursor.getCount() == 0)
					{
						TipManager.getInstance().speakPrompt("书集中没有图书");
						cursor.close();
						return;
					}
					
					int[] bookOperateIds = {R.string.open_bookset, R.string.delete, R.string.delete_includefile};
					if(cursor.getCount() == 1)
						bookOperateIds  = new int[]{R.string.readcontent, R.string.encode_sel, R.string.delete, R.string.delete_includefile};
					MenuLevel menu = new MenuLevel(bookOperateIds, bookSetItemClick, null, null);
					menu.setStrings(BookList.this.getString(R.string.bookoperate_w), BookList.this.getString(R.string.bookoperate_w) + ", 列出对书集项的所有操作，选中并点击，进行相应的操作");
					notifyNewLevelEnter(BookList.this, menu);
					cursor.close();
					break;
				}
			}
		});
	}
	
	/**
	 * Handles actions on the set chosen in showBookSetList, using currentBookSetId.
	 */
	AdapterView.OnItemClickListener bookSetItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		Intent intent;
			int mItemId = ((CmdItem) mItemList.get(position)).cmdStrId;
			switch (mItemId) {
			case R.string.open_bookset: //打开书集
				
				ItemListLoader loader = bookItemsLoader;
				MenuLevel menuBookSetItems = new MenuLevel(null, bookItemsClick, loader, loader);
				menuBookSetItems.setStrings(getString(R.string.booksetslist), getString(R.string.booksetslist) + ", 列出对书集内所有图书，选中并点击，进行操作界面");
				notifyNewLevelEnter(BookList.this,menuBookSetItems);
				break;
			case R.string.encode_sel:
				// Offered only for one-book sets, so the first row is that book; its id becomes
				// encodeBookId for encodeClick.
				Cursor cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query("table_books", null, 
						"setid=" + currentBookSetId, null, null, null, "_id DESC");
				cursor.moveToFirst();
				encodeBookId = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();
				
				int[] encodeIds = {
					R.string.encode_gb2312,
					R.string.encode_big5,
					R.string.encode_utf8,
					R.string.encode_utf8_bom,
					R.string.encode_utf16,
				};
				
				MenuLevel encodeMenu = new MenuLevel(encodeIds, encodeClick, null, null);
				encodeMenu.setStrings(getString(R.string.bookencodesel), getString(R.string.bookencodesel) + ", 列出可能的图书编码,选择并点击,设置该书的编码");
				notifyNewLevelEnter(BookList.this, encodeMenu);
				break;
			// Deleting the set, with or without its files, is confirmed first; the outcome comes
			// back as request 10 or 11.
			case R.string.delete:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除书集吗？");
				
				startActivityForResult(intent, 10);
				break;
			case R.string.delete_includefile:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除书集和原文件吗？");
				startActivityForResult(intent, 11);
				break;
			case R.string.readcontent:
				// Also offered only for one-book sets: reads the set's single row and starts the
				// reader with the set id, book id and path, provided the file exists and is
				// non-empty.
				cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query("table_books", null, 
						"setid=" + currentBookSetId, null, null, null, "_id DESC");
				cursor.moveToFirst();
				Intent newIntent = new Intent(getApplication(), BookContentRead.class);
				int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
				String bookPathName = cursor.getString(cursor.getColumnIndex("bookpath"));
				newIntent.putExtra("BooksetID", currentBookSetId);
				newIntent.putExtra("BookID", bookId);
				newIntent.putExtra("BookPathName", bookPathName);
				
				File file  = new File(bookPathName);
				if(file.exists() && file.length() > 0)
					startActivity(newIntent);
				else
					TipManager.getInstance().speak("文件不存在或文件为空");
				cursor.close();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Maps the chosen label to a charset name and stores it in the encode column of book
	 * encodeBookId. It then reopens that book in the reader at once, if its file exists and is
	 * non-empty.
	 */
	AdapterView.OnItemClickListener encodeClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int itemId = ((CmdItem) mItemList.get(position)).cmdStrId;
    		String encode = null;
    		switch (itemId) {
    		case R.string.encode_big5:
    			encode = "big5";
    			break;
    		case R.string.encode_gb2312:
    			encode = "gb2312";
    			break;
    		case R.string.encode_utf16:
    			encode = "utf-16";
    			break;
    		case R.string.encode_utf8:
    			encode = "utf-8";
    			break;
    		case R.string.encode_utf8_bom:
    			encode = "UTF-8";
    			break;
			default:
				// Unknown ids return before the database is touched.
				return;
    		}
    		
    		ContentValues values = new ContentValues();
    		values.put("encode", encode);
    		BookshelfDbHelper.getSharedDatabase(BookList.this).update("table_books", values, "_id=" + encodeBookId, null);
    		
    		// The row is read back after the update, so the reader starts with the new values.
    		Cursor cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query("table_books", null, 
					"_id=" + encodeBookId, null, null, null, "_id DESC");
			cursor.moveToFirst();
			Intent intent = new Intent(getApplication(), BookContentRead.class);
			int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
			String bookPathName = cursor.getString(cursor.getColumnIndex("bookpath"));
			intent.putExtra("BooksetID", currentBookSetId);
			intent.putExtra("BookID", bookId);
			intent.putExtra("BookPathName", bookPathName);
			
			File file  = new File(bookPathName);
			if(file.exists() && file.length() > 0)
				startActivity(intent);
			else
				TipManager.getInstance().speak("文件不存在或文件为空");
			cursor.close();
		}
	};
	
	/**
	 * Rebuilds bookItems and mItemList from the books of currentBookSetId in _id order, putting
	 * the same objects in both lists. A list position is therefore also the index into bookItems
	 * that the click handlers use. The do-while needs at least one book; this loader runs only
	 * through the open-set action, which is offered only for sets with two or more books.
	 */
	ItemListLoader bookItemsLoader = new ItemListLoader() {
		
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			bookItems.clear();
			
			Cursor cs = BookshelfDbHelper.getSharedDatabase(BookList.this).query(
					"table_books", null, "setid=" + currentBookSetId, null, null, null, "_id ASC");
			cs.moveToFirst();
			do{
				BookInSelf item = new BookInSelf(
						currentBookSetId,
						cs.getInt(cs.getColumnIndex("_id")),
						cs.getString(cs.getColumnIndex("bookname")),
						cs.getString(cs.getColumnIndex("bookpath")),
						cs.getInt(cs.getColumnIndex("readprocess")),
						cs.getInt(cs.getColumnIndex("currentpagenumber")),
						cs.getString(cs.getColumnIndex("encode")),
						cs.getInt(cs.getColumnIndex("textsize"))
								);
				bookItems.add(item);
			}while(cs.moveToNext());
			
			mItemList.addAll(bookItems);
			cs.close();
		}
	};
	
	private ArrayList<BookInSelf> bookItems= new ArrayList<BookInSelf>();
	/**
	 * Position of the book clicked in the set list; bookItemOperateClick looks it up in bookItems.
	 */
	private int selectedBookIndex = 0;
	
	/**
	 * Offers move up only on the last row and move down only on the first row, and both on rows in
	 * between, so for two or more books a move stays inside the list. The last-row test runs
	 * first.
	 */
	AdapterView.OnItemClickListener bookItemsClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedBookIndex = position;
			int[] bookOperateIds;
			
			if(position == mItemList.size() - 1) //最后一项
				bookOperateIds = new int[]{R.string.readcontent, R.string.encode_sel, R.string.delete, R.string.delete_includefile, R.string.moveup};
			else if(position == 0) //第一项
				bookOperateIds = new int[]{R.string.readcontent, R.string.encode_sel, R.string.delete, R.string.delete_includefile, R.string.movedown};
			else
				bookOperateIds = new int[]{R.string.readcontent, R.string.encode_sel, R.string.delete, R.string.delete_includefile, R.string.moveup, R.string.movedown};
			
			MenuLevel menu1 = new MenuLevel(bookOperateIds, bookItemOperateClick, null, null);
			menu1.setStrings(getString(R.string.bookoperate_w), getString(R.string.bookoperate_w) + ", 列出对书集项的所有操作，选中并点击，进行相应的操作");
			notifyNewLevelEnter(BookList.this, menu1);
		}
	};
	
	/**
	 * Book the operations menu acts on; request codes 12 and 13 in onActivityResult also use it.
	 */
	BookInSelf selectedBookItem = null;
	AdapterView.OnItemClickListener bookItemOperateClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int itemId = ((CmdItem) mItemList.get(position)).cmdStrId;
			
			// Looked up on each click from the index saved by bookItemsClick.
			selectedBookItem = bookItems.get(selectedBookIndex);
			Intent intent;
			
			switch (itemId) {
			case R.string.encode_sel:
				// Points encodeClick at this book.
				encodeBookId = selectedBookItem.bookid;
				int[] encodeIds = {
					R.string.encode_gb2312,
					R.string.encode_big5,
					R.string.encode_utf8,
					R.string.encode_utf8_bom,
					R.string.encode_utf16,
				};
				
				MenuLevel encodeMenu = new MenuLevel(encodeIds, encodeClick, null, null);
				encodeMenu.setStrings(getString(R.string.bookencodesel), getString(R.string.bookencodesel) + ", 列出可能的图书编码,选择并点击,设置该书的编码");
				notifyNewLevelEnter(BookList.this, encodeMenu);
				break;
			// Rows are listed by _id ascending, so moving a book means swapping the _id values of
			// two adjacent rows. Each update also matches on bookpath. After the first update both
			// rows briefly carry the same _id, and the path keeps the second update on the other
			// row. Notes and chapters, keyed by book id, swap their ids too.
			case R.string.moveup:
				BookInSelf topBook = bookItems.get(selectedBookIndex - 1);
				
				ContentValues values = new ContentValues();
	    		values.put("_id", topBook.bookid);
	    		BookshelfDbHelper.getSharedDatabase(BookList.this).update("table_books", values, "_id=? and bookpath=?",
	    				new String[]{String.valueOf(selectedBookItem.bookid), selectedBookItem.bookpath});
	    		
	    		values.clear();
	    		values.put("_id", selectedBookItem.bookid);
	    		BookshelfDbHelper.getSharedDatabase(BookList.this).update("table_books", values, "_id=? and bookpath=?",
	    				new String[]{String.valueOf(topBook.bookid), topBook.bookpath});
	    		
	    		// If the selected book is 7 and the one above it is 5, the CASE turns bookid 7
	    		// into 5 and 5 into 7 in one statement and leaves every other id alone.
	    		for (String table : new String[]{"table_notes", "table_chapters"})
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).execSQL("update " + table + " set bookid = case bookid when ? then ? else ? end where bookid in (?, ?)",
	    					new Object[]{selectedBookItem.bookid, topBook.bookid, selectedBookItem.bookid, selectedBookItem.bookid, topBook.bookid});
	    		
	    		// Pops one level, back to the book list.
	    		notifyBackToPreviousLevel(BookList.this);
	    		TipManager.getInstance().speak("上移成功");
				break;
			case R.string.movedown:
				// The same swap, done with the next book at selectedBookIndex + 1.
				BookInSelf bottomBook = bookItems.get(selectedBookIndex + 1);
				
				values = new ContentValues();
	    		values.put("_id", bottomBook.bookid);
	    		BookshelfDbHelper.getSharedDatabase(BookList.this).update("table_books", values, "_id=? and bookpath=?",
	    				new String[]{String.valueOf(selectedBookItem.bookid), selectedBookItem.bookpath});
	    		
	    		values.clear();
	    		values.put("_id", selectedBookItem.bookid);
	    		BookshelfDbHelper.getSharedDatabase(BookList.this).update("table_books", values, "_id=? and bookpath=?",
	    				new String[]{String.valueOf(bottomBook.bookid), bottomBook.bookpath});
	    		
	    		for (String table : new String[]{"table_notes", "table_chapters"})
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).execSQL("update " + table + " set bookid = case bookid when ? then ? else ? end where bookid in (?, ?)",
	    					new Object[]{selectedBookItem.bookid, bottomBook.bookid, selectedBookItem.bookid, selectedBookItem.bookid, bottomBook.bookid});
	    		
	    		notifyBackToPreviousLevel(BookList.this);
	    		TipManager.getInstance().speak("下移成功");
				break;
			// Removing the book from the set, or also deleting its file, is confirmed first as
			// request 12 or 13.
			case R.string.delete:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要将此图书从书集内删除吗？");
				startActivityForResult(intent, 12);
				break;
			case R.string.delete_includefile:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要将此图书从书集内删除并删除图书原文件吗？");
				startActivityForResult(intent, 13);
				break;
			case R.string.readcontent:
				// The book's caches are prepared before the reader opens it.
				selectedBookItem.initCaches(BookList.this);
				BookContentRead.openBook(BookList.this, selectedBookItem.getBookpath(), selectedBookItem);
				break;
			}
		}
	};
	
    /**
     * Handles picker and confirmation results by request code. Every branch except 3, 9 and 1000
     * acts only on RESULT_OK, and super receives every result afterwards.
     */
    @Override
    @SuppressWarnings({ "unused", "rawtypes" })
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == 3)
    	{
    		TipManager.getInstance().speakPrompt(getString(R.string.bookitem_op_w));
    	}else if (requestCode == 8) {
    		if(resultCode==RESULT_OK){
    			//得到选中的音乐文件路径
    			String path = data.getStringExtra("FilePathName");
    			// A picked track is saved under its file name and parent directory; the directory
    			// also becomes the starting folder next time. An entry with the same name and
    			// directory is removed first, so picking a track again moves it to the end instead
    			// of adding a copy, and it becomes the current track.
    			if (path != null) {
    				File file = new File(path);
    				String directory = file.getParent();
    				String name = file.getName();
    				
					if (directory != null) {
						BookApplication.getInstance().setMusicFolder(directory);
					}

					bgMusicList = BookApplication.getInstance().getBgMusicList();
					if (bgMusicList == null) {
						bgMusicList = new ArrayList<BgMusicItemWrap>();
						bgMusicList.add(new BgMusicItemWrap("默认背景音乐", String.valueOf(R.raw.bgmusic), true));
						//序列化LIST
						BookApplication.getInstance().setBgMusicList(bgMusicList);
					}
					BgMusicItemWrap item = new BgMusicItemWrap(name, directory, false);

					// The removal inside the for-each is followed at once by break, so the
					// iterator is not used after the list changes.
					for (BgMusicItemWrap b : bgMusicList) {
						if (b.BgMusicName.equals(item.BgMusicName) && b.pathName.equals(item.pathName)) {
							bgMusicList.remove(b);
							break;
						}
					}
					
					bgMusicList.add(item);
					BookApplication.getInstance().setBgMusicList(bgMusicList);
					BookApplication.getInstance().setBgMusicPosition(item);
					//设置背景音乐完成
				}
				TipManager.getInstance().speak("背景音乐设置成功！");
    			notifyBackToPreviousLevel(this);
    		}
    		
    	}else if(requestCode == 9)
		{
			// Returning from adding books reloads the shelf page, so new sets appear.
			getCurrentLevel().getCurrentPage().refreshListView();
		} else if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				appUpdater.installUpdate();
			}
		} else {
    		if(requestCode == 10)
    		{
    			if(resultCode == RESULT_OK)
        		{
    				TipManager.getInstance().speak("正在删除");
        			// Set deletion: for each book in the set, its bookmarks (by path) and its
        			// notes and chapters (by id) are removed, then the book rows and the set row.
        			// moveToNext on a fresh cursor lands on the first row, so the loop visits
        			// every book.
        			Cursor cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query("table_books", null, 
        					"setid=" + currentBookSetId, null, null, null, "_id DESC");
        			while(cursor.moveToNext())
        			{
        				int bookid = cursor.getInt(cursor.getColumnIndex("_id"));
        				String bookPathName = cursor.getString(cursor.getColumnIndex("bookpath"));
        				
        				BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_bookmarks", "bookpath=?", new String[]{bookPathName});
        				
    					BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_notes", "bookid=" + bookid, null);
    					BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_chapters", "bookid=" + bookid, null);
        			}
        			cursor.close();
        			
        			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_books", "setid=" + currentBookSetId, null);
        			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_bookset", "_id=" + currentBookSetId, null);
        			TipManager.getInstance().speak("删除成功");
        			notifyBackToPreviousLevel(this);
        			
        		}
    		}else if(requestCode == 11){
	    		if(resultCode == RESULT_OK)
	    		{
    				TipManager.getInstance().speak("正在删除");
	    			Cursor cursor = BookshelfDbHelper.getSharedDatabase(BookList.this).query("table_books", null, 
	    					"setid=" + currentBookSetId, null, null, null, "_id DESC");
	    			while(cursor.moveToNext())
	    			{
	    				int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
	    				String bookPathName = cursor.getString(cursor.getColumnIndex("bookpath"));
	    				
	    				// Request 11 also deletes each book file that exists.
	    				File file = new File(bookPathName);
	    				if(file.exists())
	    					file.delete();
	    				
	    				BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_bookmarks", "bookpath=?", new String[]{bookPathName});
	    				
	    				BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_notes", "bookid=" + bookId, null);
    					BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_chapters", "bookid=" + bookId, null);
	    			}
	    			cursor.close();
	    			
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_books", "setid=" + currentBookSetId, null);
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_bookset", "_id=" + currentBookSetId, null);
	    			TipManager.getInstance().speak("删除成功");
	    			notifyBackToPreviousLevel(this);
	    		}
    		}else if(requestCode == 12){
    			if(resultCode == RESULT_OK)
	    		{
    				TipManager.getInstance().speak("正在删除");
    				BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_books", "_id=" + selectedBookItem.bookid, null);
    				// The book's bookmarks (by path), notes and chapters (by id) go with it.
    				BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_bookmarks", "bookpath=?", new String[]{selectedBookItem.bookpath});
    				BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_notes", "bookid=?", new String[]{String.valueOf(selectedBookItem.bookid)});
    				BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_chapters", "bookid=?", new String[]{String.valueOf(selectedBookItem.bookid)});
	    			// bookItems still holds the list from before the deletion. With 3 books its
	    			// size is 3 and 2 remain, so one level back reaches the book list; with 2
	    			// books only 1 remains, so the code goes back two levels.
	    			TipManager.getInstance().speak("删除成功");
	    			//重新加载界面
	    			if(bookItems.size() > 2)
	    				notifyBackToPreviousLevel(this);
	    			else
	    				notifyBackToPreviousLevel(this, 2); //删除后书集内最多只剩一本图书，返回到更上一级界面
	    		}
    		}else if(requestCode == 13){
    			if(resultCode == RESULT_OK)
	    		{
    				TipManager.getInstance().speak("正在删除");
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_books", "_id=" + selectedBookItem.bookid, null);
	    			// The book's bookmarks (by path), notes and chapters (by id) go with it.
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_bookmarks", "bookpath=?", new String[]{selectedBookItem.bookpath});
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_notes", "bookid=?", new String[]{String.valueOf(selectedBookItem.bookid)});
	    			BookshelfDbHelper.getSharedDatabase(BookList.this).delete("table_chapters", "bookid=?", new String[]{String.valueOf(selectedBookItem.bookid)});
	    			
	    			// The file is deleted after the rows, and only if it exists.
	    			File file = new File(selectedBookItem.bookpath);
    				if(file.exists())
    					file.delete();
	    			
	    			TipManager.getInstance().speak("删除成功");
	    			//重新加载界面
	    			if(bookItems.size() > 2)
	    				notifyBackToPreviousLevel(this);
	    			else
	    				notifyBackToPreviousLevel(this, 2); //删除后书集内最多只剩一本图书，返回到更上一级界面
	    		}
    		}else if(requestCode == 14){
    			if(resultCode == RESULT_OK)
	    		{
	    			// After one bookmark is removed, the screen returns to the bookmark list if
	    			// any bookmarks remain and goes back past it if none do.
	    			BookshelfDbHelper.deleteBookmark(BookList.this, selectedBookmark.getId());
	    			TipManager.getInstance().speak("删除成功");
	    			
					Cursor cursor = BookshelfDbHelper.queryBookmarks(BookList.this);
					int bookmarkCount = cursor.getCount();
					cursor.close();
					if (bookmarkCount > 0) {
						notifyBackToPreviousLevel(this);
					} else {
						notifyBackToPreviousLevel(this, 2);
					}
	    		}
    		}else if(requestCode == 15){
    			if(resultCode == RESULT_OK)
	    		{
	    			BookshelfDbHelper.clearBookmarks(BookList.this);
	    			TipManager.getInstance().speak("删除成功");
	    			// Clearing all bookmarks always goes back past the now-empty list.
	    			notifyBackToPreviousLevel(this, 2);
	    		}
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Sets up the screen and runs the shared one-time initialisation guarded by the static
	 * BookSpeaker.speakFlag, so a second instance skips it. The main menu is pushed as the first
	 * level, the one where onBackPressed finishes the activity. It then checks for updates and
	 * starts NovelmakeService.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InputDialog.setBackConfirm(false);
		CommonUtil.setupActivity(this);
		
		if(!com.elvator.book.BookSpeaker.speakFlag)
		{
			CommonUtil.init(this);
			CommonUtil.initActivity(this);
			TipManager.getInstance().init(this);
			
			com.elvator.book.BookSpeaker.speakFlag = true;
		}
		// Bound on every create; onDestroy unbinds and ignores any failure.
		BookSpeaker.bindSpeakService(this);
		
		boolean launchSilent = getIntent().getBooleanExtra("launch_silent", false);
		
		MenuLevel menu = new MenuLevel(mainMenuIds, mainMenuClick, null, null);
		// With the launch_silent extra the title is '.', while the full description stays the
		// same.
		menu.setStrings(launchSilent ? "." : getString(R.string.selectbook_w),
				getString(R.string.selectbook_w) + "，该界面是个列表界面，包括选择书目、本地书架、本地书签、网络书城、网络书签、下载管理、读书设置7个选项,选中并点击，进入相应的模块");
		notifyNewLevelEnter(BookList.this, menu);
		
		appUpdater = new AppUpdater(getString(R.string.app_name), "book", this);
		appUpdater.checkUpdate();
		startService(new Intent(this, NovelmakeService.class));
	}
	
	@Override
	protected void onDestroy() {
		try {
			unbindService(BookSpeaker.serviceConnection);
		} catch (Exception e) {
		}
		// The shared bookshelf database is closed after the speech service is unbound.
		BookshelfDbHelper.closeDatabase();
		super.onDestroy();
	}

	/**
	 * Sets ifPlayEnterStringOnResume from openBookContent before calling super.onResume(). It
	 * reopens the last book path only if one is stored and openBookContent returned true,
	 * remember-last-reading is on and this instance has not paused yet.
	 */
	@Override
	protected void onResume() {
		boolean openContent = BookVoiceConfig.openBookContent(this);
		if (openContent) {
			ifPlayEnterStringOnResume = true;
		} else {
			ifPlayEnterStringOnResume = false;
		}
		super.onResume();
		MobclickAgent.onResume(this);
		
		if (openContent && isActive && BookApplication.getInstance().isRememberLastReading()) {
			String path = BookApplication.getInstance().getLastReadingPath();
			if (!TextUtils.isEmpty(path)) {
				BookContentRead.openBook(this, path, true);
			}
		}
	}
	
	

	/**
	 * Serializable list row for a book file, holding its name, path, timestamp and type, drawn
	 * with the book icon.
	 */
	static class BookFileItem extends ListItem implements Serializable {

		String fileName;
		String filePath;
		long timestamp;
		int fileType;

		@Override
		protected String getItem() {
			return fileName;
		}

		@Override
		protected String getDescription() {
			return "";
		}

		@Override
		protected String getSpeakString() {
			String fn = fileName;
			// Drops the last four characters, so 'story.txt' is spoken as 'story'; the name is
			// expected to end in a four-character extension.
			return fn.substring(0, fn.length() - 4);
		}

		@Override
		protected int getIconResourceId() {
			return R.drawable.icon_book;
		}
	}

	/**
	 * Serializable list row for a music file, holding its name, path and local flag, drawn with
	 * the music cover icon.
	 */
	static class MusicFileItem extends ListItem implements Serializable {

		String fileName;
		String filePath;
		boolean isLocal;

		@Override
		protected String getItem() {
			return fileName;
		}

		@Override
		protected String getDescription() {
			return "";
		}

		@Override
		protected String getSpeakString() {
			String fn = fileName;
			// Drops the last four characters, so 'song.mp3' is spoken as 'song'.
			return fn.substring(0, fn.length() - 4);
		}

		@Override
		protected int getIconResourceId() {
			return R.drawable.music_cover;
		}
	}

}
