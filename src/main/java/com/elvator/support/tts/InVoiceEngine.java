package com.elvator.support.tts;

/**
 * The voice engine used for reading. The ordinals are stored in preferences and in per-book
 * read configurations, so the order must not change.
 */
public enum InVoiceEngine {
	SingleVoice("单一发音人"),
	FollowDMVoice("跟随读屏发音"),
	DoubleVoice("中英双发音人"),
	ThirdVoice("第三方语音引擎");

	private final String name;

	InVoiceEngine(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
