package com.elvator.support.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Persistent voice settings, kept in the app's default shared preferences. The key strings are
 * also field names of subclasses that keep their values in fields (BookInVoicePreference), so
 * every getter and setter goes through getInt/getString/putInt/putString.
 */
public class InVoicePreference {
	public static final String PRE_INVOICE_ORDINAL = "InVoice_Ordinal";
	public static final String PRE_ROLE = "role";
	public static final String PRE_SPEED = "speed";
	public static final String PRE_VOLUME = "volume";
	public static final String PRE_PITCH = "pitch";
	public static final String PRE_NUMBER = "number";
	public static final String PRE_WORD = "word";
	public static final String PRE_EFFECT = "effect";
	public static final String PRE_STYLE = "style";
	// Chinese and English voices use the same keys with these prefixes, e.g. "cn_speed".
	static final String PRE_CN = "cn_";
	static final String PRE_EN = "en_";

	static final String PRE_TTS_ENGINE = "tts_engine_package";
	static final String PRE_TTS_SPEED = "thirdTtsSpeed";
	static final String PRE_TTS_PITCH = "thirdTtsPitch";
	static final String PRE_TTS_VOLUME = "thirdTtsVolume";

	private final SharedPreferences prefs;

	// flag is false at every call site; its meaning is not known and it is not used.
	public InVoicePreference(Context context, boolean flag) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public InVoiceEngine getInVoiceEngine() {
		return InVoiceEngine.values()[getInt(PRE_INVOICE_ORDINAL, InVoiceEngine.SingleVoice.ordinal())];
	}

	// Keeps the current third-party engine name.
	public void setInVoiceEngine(InVoiceEngine engine) {
		setInVoiceEngine(engine, getThirdTtsName());
	}

	public void setInVoiceEngine(InVoiceEngine engine, String ttsEngineName) {
		putInt(PRE_INVOICE_ORDINAL, engine.ordinal());
		putString(PRE_TTS_ENGINE, ttsEngineName);
	}

	// Package of the Android TextToSpeech engine; null means the system default.
	public String getThirdTtsName() {
		return getString(PRE_TTS_ENGINE, null);
	}

	// Speed 4, pitch 5 and volume 10 are the engine's normal rate, pitch and full volume.
	public int getThirdTtsSpeed() {
		return getInt(PRE_TTS_SPEED, 4);
	}

	public void setThirdTtsSpeed(int thirdTtsSpeed) {
		putInt(PRE_TTS_SPEED, thirdTtsSpeed);
	}

	public int getThirdTtsPitch() {
		return getInt(PRE_TTS_PITCH, 5);
	}

	public void setThirdTtsPitch(int thirdTtsPitch) {
		putInt(PRE_TTS_PITCH, thirdTtsPitch);
	}

	public int getThirdTtsVolume() {
		return getInt(PRE_TTS_VOLUME, 10);
	}

	public void setThirdTtsVolume(int thirdTtsVolume) {
		putInt(PRE_TTS_VOLUME, thirdTtsVolume);
	}

	// The third-party settings as tags, e.g. "[s4][v10][t5]".
	public String getThirdTtsPrefix() {
		return "[s" + getThirdTtsSpeed() + "][v" + getThirdTtsVolume() + "][t" + getThirdTtsPitch() + "]";
	}
}
