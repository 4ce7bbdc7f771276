// Stands in for the companion speech app's service (package com.elvator.phoneapp, action com.elvator.phoneapp.SpeakServiceForApp).
package com.elvator.stubs;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.speak.aidl.IActionFinishedCallback;
import app.speak.aidl.ISpeakCallback;
import app.speak.aidl.ISpeakItemDataCallback;
import app.speak.aidl.ISpeakService;
import app.speak.aidl.ISpeakServiceCallback;

/**
 * 朗读服务的替身：记下要读的文字（去掉 [p500] 等引擎标记），按字数（每字 200 毫秒）加停顿算出时长。
 * speakText 排队（模式 1）或打断（模式 0），读完时在主线程回调 onSpeakState(编号, 1)；
 * registerItemCallback/speakItemData 按时长送出 16 kHz 单声道 16 位的 PCM（静音），再 onItemsEnd。
 * isSpeaking() 答 true：应用的公益版检查照常生效。
 */
public class SpeakService extends ISpeakService.Stub {
	public static final String PACKAGE = "com.elvator.phoneapp";
	public static final String ACTION = "com.elvator.phoneapp.SpeakServiceForApp";
	private static final Pattern MARKUP = Pattern.compile("\\[([a-z])(\\d*)\\]");
	private static final int MS_PER_CHAR = 200, BYTES_PER_MS = 32, CHUNK = 8000;
	private static final int SPEAK_DONE = 1;
	// 伴侣应用只有一个：新的替身接替旧的记录
	private static final List<String> said = Collections.synchronizedList(new ArrayList<String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long busyUntil;

	public SpeakService() {
		attachInterface(this, "com.elvator.phoneapp.ISpeakService");
		said.clear();
	}

	@Override
	public android.os.IBinder asBinder() {
		return this;
	}

	/** 至今被要求读出的文字. */
	public static List<String> said() {
		synchronized (said) {
			return new ArrayList<String>(said);
		}
	}

	/** 记下文字，返回朗读时长（毫秒）. */
	private static long take(String text) {
		Matcher m = MARKUP.matcher(text == null ? "" : text);
		long ms = 0;
		while (m.find()) {
			if ("p".equals(m.group(1)) && m.group(2).length() > 0) ms += Long.parseLong(m.group(2));
		}
		String plain = m.replaceAll("").trim();
		if (plain.length() > 0) said.add(plain);
		return ms + (long) plain.length() * MS_PER_CHAR;
	}

	@Override
	public synchronized int speakText(int mode, String text, final int id, final ISpeakCallback cb) {
		long now = android.os.SystemClock.uptimeMillis();
		if (mode == 0) {
			handler.removeCallbacksAndMessages(null);
			busyUntil = now;
		}
		busyUntil = Math.max(busyUntil, now) + take(text);
		handler.postAtTime(new Runnable() {
			public void run() {
				if (cb != null) cb.onSpeakState(id, SPEAK_DONE);
			}
		}, busyUntil);
		return 0;
	}

	@Override
	public void registerItemCallback(String text, ISpeakItemDataCallback cb) {
		for (long left = take(text) * BYTES_PER_MS; left > 0; left -= CHUNK) {
			int n = (int) Math.min(CHUNK, left);
			cb.onItemData(new byte[n], 0, n);
		}
		cb.onItemsEnd();
	}

	/** 中英两段前缀的朗读：文字前加中文前缀读出. */
	@Override
	public boolean speakItemData(String cnPrefix, String enPrefix, String text, ISpeakItemDataCallback cb) {
		registerItemCallback((cnPrefix == null ? "" : cnPrefix) + text, cb);
		return true;
	}

	@Override
	public boolean isSpeaking() {
		return true;
	}

	@Override
	public synchronized void stop() {
		handler.removeCallbacksAndMessages(null);
		busyUntil = 0;
	}

	// ---- 应用不调用的成员 ----
	@Override
	public int getIntOption(String key, int def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStringOption(String key, String def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTextAt(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getBoolOption(String key, boolean def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOption(String key, int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setStringOption(String key, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBoolOption(String key, boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSpeakParams(int role, float speed, float pitch, boolean flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBoolFlag(String key, boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFlag(int flag, boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setParameter(int key, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void pause() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int speakUri(String uri, String type, int id, ISpeakCallback cb) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int startActionWithCallback(int action, IActionFinishedCallback cb) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerCallback(ISpeakServiceCallback cb) {
		throw new UnsupportedOperationException();
	}
}
