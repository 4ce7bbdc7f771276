package com.elvator.support.tts;

/**
 * Builds the speech markup prefixes, e.g. "[m3][s6][v8][t5][n0][h0][f1][e0]", from a preference.
 * reloadPrefix must run before the getters.
 */
public class InVoiceHelper {
	// The voice keys, their markup tags and defaults, in prefix order.
	static final String[] KEYS = { InVoicePreference.PRE_ROLE, InVoicePreference.PRE_SPEED,
			InVoicePreference.PRE_VOLUME, InVoicePreference.PRE_PITCH, InVoicePreference.PRE_NUMBER,
			InVoicePreference.PRE_WORD, InVoicePreference.PRE_STYLE, InVoicePreference.PRE_EFFECT };
	static final String[] TAGS = { "m", "s", "v", "t", "n", "h", "f", "e" };
	static final int[] DEFAULTS = { 3, 6, 8, 5, 0, 0, 1, 0 };

	private static String prefix = "";
	private static String cnPrefix = "";
	private static String enPrefix = "";

	public static synchronized void reloadPrefix(InVoicePreference preference) {
		prefix = buildPrefix(preference, "");
		cnPrefix = buildPrefix(preference, InVoicePreference.PRE_CN);
		enPrefix = buildPrefix(preference, InVoicePreference.PRE_EN);
	}

	// A Chinese or English value that was never set falls back to the general one.
	static int getValue(InVoicePreference preference, String keyPrefix, int index) {
		int value = preference.getInt(KEYS[index], DEFAULTS[index]);
		return keyPrefix.isEmpty() ? value : preference.getInt(keyPrefix + KEYS[index], value);
	}

	private static String buildPrefix(InVoicePreference preference, String keyPrefix) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < KEYS.length; i++) {
			builder.append('[').append(TAGS[i]).append(getValue(preference, keyPrefix, i)).append(']');
		}
		return builder.toString();
	}

	public static synchronized String getPrefix() {
		return prefix;
	}

	public static synchronized String getCNPrefix() {
		return cnPrefix;
	}

	public static synchronized String getENPrefix() {
		return enPrefix;
	}
}
