/*
 * Keeps one book's voice settings in fields that override the shared InVoicePreference. Every int
 * field starts at -1, meaning unset, and the getters fall back to the superclass for unset or
 * unknown values. The constructor parses a saved read-configuration string, and getReadConf writes
 * one back from the engine and the InVoiceHelper prefixes. getInt, getString, putInt and putString
 * reach the fields by name through reflection, and each setter and put shown here notifies the
 * refresh handler after storing its value.
 */
package com.elvator.dmbook.bean;

import android.content.Context;
import android.text.TextUtils;

import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookInVoicePreference extends InVoicePreference {
	/**
	 * Engine ordinal stored by setInVoiceEngine; -1 defers to the superclass engine.
	 */
	private int InVoice_Ordinal = -1;

	private String tts_engine_package;
	private int thirdTtsSpeed = -1;
	private int thirdTtsPitch = -1;
	private int thirdTtsVolume = -1;

	private int role = -1;
	private int speed = -1;
	private int volume = -1;
	private int pitch = -1;
	private int number = -1;
	private int word = -1;
	private int style = -1;
	private int effect = -1;

	private int cn_role = -1;
	private int cn_speed = -1;
	private int cn_volume = -1;
	private int cn_pitch = -1;
	private int cn_number = -1;
	private int cn_word = -1;
	private int cn_style = -1;
	private int cn_effect = -1;

	private int en_role = -1;
	private int en_speed = -1;
	private int en_volume = -1;
	private int en_pitch = -1;
	private int en_number = -1;
	private int en_word = -1;
	private int en_style = -1;
	private int en_effect = -1;

	/**
	 * Notified after each setter or put, including the setInVoiceEngine call made during
	 * construction.
	 */
	private final CommonListFragment.RefreshRequestHandler handler;

	public BookInVoicePreference(Context context, String readConf,
			CommonListFragment.RefreshRequestHandler handler) {
		super(context, false);
		// Assigned before parsing, because setInVoiceEngine below already calls handler.
		this.handler = handler;
		if (TextUtils.isEmpty(readConf)) {
			return;
		}

		// Two layouts are accepted: one part with bracket tags, or five parts as written by
		// getReadConf. Any other count leaves every field unset.
		String[] parts = readConf.split(";");
		if (parts.length == 1) {
			setInVoiceEngine(InVoiceEngine.SingleVoice);

			role = getValue(readConf, "m");

			speed = getValue(readConf, "s");

			volume = getValue(readConf, "v");

			pitch = getValue(readConf, "t");

			number = getValue(readConf, "n");

			word = getValue(readConf, "h");

			style = getValue(readConf, "f");

			effect = getValue(readConf, "e");
		} else if (parts.length == 5) {
			// The first part is an InVoiceEngine ordinal; a value outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			int ordinal = Integer.valueOf(parts[0]);
			InVoiceEngine engine = InVoiceEngine.values()[ordinal];

			String ttsConf = parts[1];
			String ttsName = null;
			if (!TextUtils.isEmpty(ttsConf)) {
				// Text before the first colon is the engine name. For example, pkg:[s5][v3] sets
				// speed 5 and volume 3 and leaves pitch at -1.
				ttsName = ttsConf.split(":")[0];
				thirdTtsSpeed = getValue(ttsConf, "s");
				thirdTtsVolume = getValue(ttsConf, "v");
				thirdTtsPitch = getValue(ttsConf, "t");
			} 
			
			setInVoiceEngine(engine, TextUtils.isEmpty(ttsName) ? null : ttsName);

			role = getValue(parts[2], "m");

			speed = getValue(parts[2], "s");

			volume = getValue(parts[2], "v");

			pitch = getValue(parts[2], "t");

			number = getValue(parts[2], "n");

			word = getValue(parts[2], "h");

			style = getValue(parts[2], "f");

			effect = getValue(parts[2], "e");

			cn_role = getValue(parts[3], "m");

			cn_speed = getValue(parts[3], "s");

			cn_volume = getValue(parts[3], "v");

			cn_pitch = getValue(parts[3], "t");

			cn_number = getValue(parts[3], "n");

			cn_word = getValue(parts[3], "h");

			cn_style = getValue(parts[3], "f");

			cn_effect = getValue(parts[3], "e");

			en_role = getValue(parts[4], "m");

			en_speed = getValue(parts[4], "s");

			en_volume = getValue(parts[4], "v");

			en_pitch = getValue(parts[4], "t");

			en_number = getValue(parts[4], "n");

			en_word = getValue(parts[4], "h");

			en_style = getValue(parts[4], "f");

			en_effect = getValue(parts[4], "e");
		}
	}

	private int getValue(String conf, String head) {
		// Takes the digits after the tag letter inside brackets, using the first match: [s12]
		// gives 12, and a missing tag gives -1.
		Matcher matcher = Pattern.compile("\\[" + head + "(\\d+)\\]").matcher(
				conf);
		if (matcher.find()) {
			return Integer.valueOf(matcher.group(1));
		} else {
			return -1;
		}
	}

	@Override
	public InVoiceEngine getInVoiceEngine() {
		if (InVoice_Ordinal != -1) {
			return InVoiceEngine.values()[InVoice_Ordinal];
		} else {
			return super.getInVoiceEngine();
		}
	}

	@Override
	public int getInt(String key, int defaultValue) {
		try {
			// Field names serve as preference keys, so renaming a field detaches its key. Unknown
			// keys, non-int fields and -1 values all fall to the superclass.
			int value = getClass().getDeclaredField(key).getInt(this);
			if (value != -1) {
				return value;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.getInt(key, defaultValue);
	}


    public String getReadConf() {
		// The prefixes are reloaded from this preference before getPrefix, getCNPrefix and
		// getENPrefix are read below.
		InVoiceHelper.reloadPrefix(this);
		StringBuilder builder = new StringBuilder();
		builder.append(getInVoiceEngine().ordinal());
		String ttsName = getThirdTtsPrefix();
		builder.append(";");

		if (!TextUtils.isEmpty(tts_engine_package)) {
			builder.append(tts_engine_package).append(":").append(ttsName);
		}

		builder.append(";").append(InVoiceHelper.getPrefix());

		builder.append(";").append(InVoiceHelper.getCNPrefix());

		// The trailing semicolon works with split, which drops trailing empty parts, so 0;;A;B;C;
		// reads back as 0, empty, A, B, C. If the last four parts are all empty, only the ordinal
		// survives the split.
		builder.append(";").append(InVoiceHelper.getENPrefix()).append(";");

		return builder.toString();
	}

	@Override
	public String getString(String key, String defaultValue) {
		try {
			// A key naming an int field fails the String cast. That case, an unknown key and a
			// null value all quietly return the superclass value.
			String value = (String) getClass().getDeclaredField(key).get(this);
			if (value != null) {
				return value;
			}
		} catch (Throwable e) {}
		return super.getString(key, defaultValue);
	}

	@Override
	public String getThirdTtsName() {
		if (!TextUtils.isEmpty(tts_engine_package)) {
			return tts_engine_package;
		}
		else {
			return super.getThirdTtsName();
		}
	}

	@Override
	public int getThirdTtsPitch() {
		if (thirdTtsPitch != -1) {
			return thirdTtsPitch;
		} else {
			return super.getThirdTtsPitch();
		}
	}

	@Override
	public int getThirdTtsSpeed() {
		if (thirdTtsSpeed != -1) {
			return thirdTtsSpeed;
		} else {
			return super.getThirdTtsSpeed();
		}
	}

	@Override
	public int getThirdTtsVolume() {
		if (thirdTtsVolume != -1) {
			return thirdTtsVolume;
		} else {
			return super.getThirdTtsVolume();
		}
	}

	@Override
	public void putInt(String key, int value) {
		try {
			// Writes any declared field named by key. An unknown key or a type mismatch is printed
			// and skipped, yet the handler is still notified.
			Field field = getClass().getDeclaredField(key);
			field.setAccessible(true);
			field.setInt(this, value);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		handler.onRefreshRequest(this);
	}

	@Override
	public void putString(String key, String value) {
		try {
			Field field = getClass().getDeclaredField(key);
			field.setAccessible(true);
			field.set(this, value);
		} catch (Throwable e) {}
		handler.onRefreshRequest(this);
	}

	@Override
	public void setInVoiceEngine(InVoiceEngine engine, String ttsEngineName) {
		InVoice_Ordinal = engine.ordinal();
		tts_engine_package = ttsEngineName;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsPitch(int thirdTtsPitch) {
		this.thirdTtsPitch = thirdTtsPitch;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsSpeed(int thirdTtsSpeed) {
		this.thirdTtsSpeed = thirdTtsSpeed;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsVolume(int thirdTtsVolume) {
		this.thirdTtsVolume = thirdTtsVolume;
		handler.onRefreshRequest(this);
	}
}
