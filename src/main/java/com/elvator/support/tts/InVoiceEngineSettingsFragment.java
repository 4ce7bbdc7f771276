/*
 * Lists the reading voice settings of an InVoicePreference and edits them one page at a time.
 * fillListView puts the engine row first, then rows for that engine: one voice set for
 * SingleVoice, a Chinese and an English set for DoubleVoice, four TextToSpeech rows for
 * ThirdVoice, none for FollowDMVoice. A click routes on the row id: fixed ids for the engine rows,
 * otherwise the id is decoded back into group and voice key. chooseValue enters a page in the host
 * activity whose row ids are the values, so a click writes the value through a setter and goes
 * back.
 */
package com.elvator.support.tts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Settings list of an InVoicePreference: the engine, then the values that engine uses. Every
 * value is chosen on a page of its own and written through the preference's public setters.
 */
public class InVoiceEngineSettingsFragment extends CommonListFragment {
	/**
	 * Fixed ids start at 100, above the highest voice row id, 2 * 10 + 7 = 27, so the two ranges
	 * never meet.
	 */
	private static final int ID_ENGINE = 100, ID_TTS_ENGINE = 101, ID_TTS_SPEED = 102,
			ID_TTS_VOLUME = 103, ID_TTS_PITCH = 104;
	// Voice rows are numbered group * 10 + key index; groups are general, Chinese, English.
	private static final String[] GROUP_KEYS = { "", InVoicePreference.PRE_CN, InVoicePreference.PRE_EN };
	/**
	 * Parallel to GROUP_KEYS; the empty name leaves the general rows with bare titles.
	 */
	private static final String[] GROUP_NAMES = { "", "中文", "英文" };
	/**
	 * Indexed like InVoiceHelper.KEYS, so title i names key i.
	 */
	private static final String[] TITLES = { "发音角色", "发音速度", "读屏音量", "读屏音调", "数字读法",
			"单词发音格式", "发音风格", "朗读音效" };
	/**
	 * One label array per title, indexed by the stored value, e.g. style value 2 shows its third
	 * label. Role has labels 0 to 9 after a head text; speed, volume and pitch have 0 to 10.
	 */
	private static final String[][] LABELS = { numbers("角色", 9), numbers("", 10),
			numbers("", 10), numbers("", 10), { "自动判断", "按号码读", "按数值读" },
			{ "自动判断", "按字母读", "按单词读" }, { "平稳", "正常", "生动" },
			{ "无音效", "音效1", "音效2", "音效3", "音效4", "音效5" } };

	private interface ValueSetter {
		void set(int value);
	}

	private final InVoicePreference preference;

	public InVoiceEngineSettingsFragment(CommonListActivity activity, InVoicePreference preference) {
		super(activity);
		this.preference = preference;
	}

	/**
	 * Returns max + 1 labels, head followed by 0 through max, so numbers("", 10) has 11 entries.
	 */
	private static String[] numbers(String head, int max) {
		String[] labels = new String[max + 1];
		for (int i = 0; i <= max; i++) {
			labels[i] = head + i;
		}
		return labels;
	}

	private static String label(String[] labels, int value) {
		// A stored value outside the labels is shown as its number rather than throwing, e.g. 12
		// on a speed row.
		return value >= 0 && value < labels.length ? labels[value] : String.valueOf(value);
	}

	@Override
	public String getPromptText() {
		return "读书发音设置界面";
	}

	@Override
	public void fillListView(List<ListItem> items) {
		InVoiceEngine engine = preference.getInVoiceEngine();
		items.add(new CmdItem(ID_ENGINE, "发音引擎", engine.getName()));
		switch (engine) {
		case SingleVoice:
			addVoiceItems(items, 0);
			break;
		case DoubleVoice:
			addVoiceItems(items, 1);
			addVoiceItems(items, 2);
			break;
		case ThirdVoice:
			// These values are shown as plain numbers, not through LABELS.
			items.add(new CmdItem(ID_TTS_ENGINE, "语音引擎", getTtsLabel(preference.getThirdTtsName())));
			items.add(new CmdItem(ID_TTS_SPEED, "发音速度", String.valueOf(preference.getThirdTtsSpeed())));
			items.add(new CmdItem(ID_TTS_VOLUME, "读屏音量", String.valueOf(preference.getThirdTtsVolume())));
			items.add(new CmdItem(ID_TTS_PITCH, "读屏音调", String.valueOf(preference.getThirdTtsPitch())));
			break;
		default:
			// FollowDMVoice takes the voice of the screen reader.
			break;
		}
	}

	private void addVoiceItems(List<ListItem> items, int group) {
		for (int i = 0; i < TITLES.length; i++) {
			// Chinese and English rows show the general value while their own key is unset.
			int value = InVoiceHelper.getValue(preference, GROUP_KEYS[group], i);
			// Row id is group * 10 + i, e.g. the English speed row is 2 * 10 + 1 = 21.
			items.add(new CmdItem(group * 10 + i, GROUP_NAMES[group] + TITLES[i], label(LABELS[i], value)));
		}
	}

	@Override
	public void onCmdItemClicked(CmdItem item) {
		int id = item.cmdStrId;
		switch (id) {
		case ID_ENGINE: {
			InVoiceEngine[] engines = InVoiceEngine.values();
			String[] names = new String[engines.length];
			for (int i = 0; i < engines.length; i++) {
				names[i] = engines[i].getName();
			}
			// The chosen index is an InVoiceEngine ordinal; the stored TTS package is passed back
			// so it is kept.
			chooseValue(item.cmdStr, names, preference.getInVoiceEngine().ordinal(),
					v -> preference.setInVoiceEngine(engines[v], preference.getThirdTtsName()));
			break;
		}
		case ID_TTS_ENGINE:
			chooseTtsEngine(item.cmdStr);
			break;
		case ID_TTS_SPEED:
			// Speed offers 0 to 15, volume and pitch 0 to 10; the chosen row index is stored as
			// the number.
			chooseValue(item.cmdStr, numbers("", 15), preference.getThirdTtsSpeed(), preference::setThirdTtsSpeed);
			break;
		case ID_TTS_VOLUME:
			chooseValue(item.cmdStr, numbers("", 10), preference.getThirdTtsVolume(), preference::setThirdTtsVolume);
			break;
		case ID_TTS_PITCH:
			chooseValue(item.cmdStr, numbers("", 10), preference.getThirdTtsPitch(), preference::setThirdTtsPitch);
			break;
		default: {
			// Any other id is a voice row: id / 10 picks the group and id % 10 the key, e.g. 21
			// gives "en_" plus the speed key.
			String key = GROUP_KEYS[id / 10] + InVoiceHelper.KEYS[id % 10];
			// The choice goes through putInt under the composed key, so a Chinese or English value
			// set here stops falling back to the general one.
			chooseValue(item.cmdStr, LABELS[id % 10], InVoiceHelper.getValue(preference, GROUP_KEYS[id / 10], id % 10),
					v -> preference.putInt(key, v));
			break;
		}
		}
	}

	// The installed Android TextToSpeech engines.
	private List<ResolveInfo> queryTtsEngines() {
		// Services answering the TextToSpeech service intent, queried with no flags.
		return mActivity.getPackageManager().queryIntentServices(
				new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
	}

	private String getTtsLabel(String packageName) {
		// No stored package means the system default engine.
		if (TextUtils.isEmpty(packageName)) {
			return "系统默认";
		}
		PackageManager pm = mActivity.getPackageManager();
		for (ResolveInfo info : queryTtsEngines()) {
			if (packageName.equals(info.serviceInfo.packageName)) {
				return String.valueOf(info.loadLabel(pm));
			}
		}
		// A stored package no longer among the installed engines is shown by its package name.
		return packageName;
	}

	private void chooseTtsEngine(String title) {
		List<ResolveInfo> engines = queryTtsEngines();
		// With no engine installed the user is told and no page opens.
		if (engines.isEmpty()) {
			Fusion.syncForceTTS("没有找到可用的语音引擎");
			return;
		}
		String[] names = new String[engines.size()];
		String[] packages = new String[engines.size()];
		// Stays -1 when the stored package is not installed, so no row is marked current.
		int current = -1;
		for (int i = 0; i < names.length; i++) {
			packages[i] = engines.get(i).serviceInfo.packageName;
			names[i] = String.valueOf(engines.get(i).loadLabel(mActivity.getPackageManager()));
			if (packages[i].equals(preference.getThirdTtsName())) {
				current = i;
			}
		}
		// Picking an engine also sets the engine to ThirdVoice.
		chooseValue(title, names, current, v -> preference.setInVoiceEngine(InVoiceEngine.ThirdVoice, packages[v]));
	}

	// A page with one row per label; the row's id is its value.
	private void chooseValue(String title, String[] labels, int current, ValueSetter setter) {
		// The anonymous page captures title, labels, current and setter; its click writes the row
		// index as the value, speaks the success and returns to this list.
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public String getPromptText() {
				return title + "设置界面";
			}

			@Override
			public void fillListView(List<ListItem> items) {
				for (int i = 0; i < labels.length; i++) {
					// Only the row equal to current gets a description, and -1 marks none.
					items.add(new CmdItem(i, labels[i], i == current ? "当前" : null));
				}
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				setter.set(item.cmdStrId);
				Fusion.syncForceTTS("设置成功");
				mActivity.back();
			}
		});
	}
}
