/*
 * A process-wide singleton that speaks text, shows toasts and reads app preferences. Every speak
 * alias goes through say. say numbers the utterance, files its optional completion Runnable under
 * that number, and sends the text to the bound speech service. If no service is bound or the call
 * throws, it uses a lazily created system TextToSpeech. Both paths report completion by number to
 * done. init(Context) must run first, because until then system speech is skipped and settings
 * return their defaults.
 */
package com.elvator.common;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.speak.aidl.ISpeakCallback;
import app.speak.aidl.ISpeakService;

/**
 * 语音与提示：绑定了朗读服务时经 ISpeakService 朗读，否则用系统 TextToSpeech。
 * 服务调用约定：speakText(队列模式(同 TextToSpeech.QUEUE_FLUSH/QUEUE_ADD), 文本(含 [n1]、[p500] 等标记), 编号, 回调)，
 * 读完后服务回调 onSpeakState(编号, SPEAK_DONE)。各 speak 别名只区分排队或打断。
 */
public class TipManager {
	public static final int SPEAK_DONE = 1;
	/**
	 * Matches engine tags such as [n1] or [p500], which are a lowercase letter and optional digits
	 * inside brackets.
	 */
	private static final Pattern MARKUP = Pattern.compile("\\[([a-z])(\\d*)\\]");
	private static TipManager instance;

	Context context;
	ServiceConnection speakConnection;
	private ISpeakService speakService;
	private SharedPreferences prefs;
	private TextToSpeech tts;
	private boolean ttsReady;
	/**
	 * Holds text the system engine refused before it had initialised, as {text, queue mode, id},
	 * for onTtsInit to replay.
	 */
	private final List<Object[]> pending = new ArrayList<>();
	/**
	 * Maps utterance ids to completion Runnables. An entry is removed when its utterance finishes.
	 * A flush or stop drops every entry, so interrupted speech never runs its callback.
	 */
	private final Map<Integer, Runnable> callbacks = new HashMap<>();
	private int nextId;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final ISpeakCallback.Stub speakCallback = new ISpeakCallback.Stub() {
		@Override
		public void onSpeakState(int id, int state) {
			if (state == SPEAK_DONE) done(id);
		}
	};

	private final UtteranceProgressListener progress = new UtteranceProgressListener() {
		@Override
		public void onStart(String id) {
		}

		@Override
		public void onDone(String id) {
			// The utterance id is the decimal form of the int id set in ttsSpeak, so parsing it
			// recovers the map key. Errors are also treated as finished.
			done(Integer.parseInt(id));
		}

		@Override
		public void onError(String id) {
			done(Integer.parseInt(id));
		}
	};

	public static synchronized TipManager getInstance() {
		if (instance == null) instance = new TipManager();
		return instance;
	}

	/** 发给朗读服务的 Intent（调用方再加 extra 后 startService）. */
	public static Intent createSpeakIntent() {
		return new Intent("com.elvator.phoneapp.SpeakServiceForApp").setPackage(CommonUtil.APP_SPEAK_SERVICE_PACKAGE_NAME);
	}

	public synchronized void init(Context ctx) {
		Context app = ctx.getApplicationContext();
		// Only a change of application context resets state. Repeated calls from the same app
		// return at once.
		if (app == context) return;
		if (tts != null) tts.shutdown();
		tts = null;
		ttsReady = false;
		pending.clear();
		// 另一个应用进程：旧的服务绑定不再有效
		speakService = null;
		context = app;
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** 屏幕尺寸：提示只朗读，不按屏幕排版，故不保存. */
	public void init(int screenWidth, int screenHeight) {
	}

	public synchronized void setSpeakService(ISpeakService service, String packageName, ServiceConnection connection) {
		// packageName is not stored. Passing a null service, as happens on disconnect, sends later
		// speech to the system engine.
		speakService = service;
		speakConnection = connection;
	}

	// ---- 朗读：排队 ----
	public void speak(String text) {
		say(text, false, null);
	}

	public void speak(Context context, String text) {
		init(context);
		say(text, false, null);
	}

	public void speak(String text, Runnable onDone) {
		say(text, false, onDone);
	}

	public void speakThen(String text, Runnable onDone) {
		say(text, false, onDone);
	}

	public void speakPrompt(String text) {
		say(text, false, null);
	}

	public void speakTip(String text) {
		say(text, false, null);
	}

	public void prompt(String text) {
		say(text, false, null);
	}

	/** 标记如 "[p50]" 只是停顿，停顿后执行 onDone. */
	public void playTone(String tone, Runnable onDone) {
		say(tone, false, onDone);
	}

	// ---- 朗读：打断当前朗读 ----
	public void speakImmediately(String text) {
		say(text, true, null);
	}

	public void speakImmediately(String text, Runnable onDone) {
		say(text, true, onDone);
	}

	public void speakNow(String text) {
		say(text, true, null);
	}

	public void announce(String text) {
		say(text, true, null);
	}

	// ---- 提示：Toast 并朗读 ----
	public void showTip(final String text) {
		// The context is captured at call time. The toast strips engine tags, while the spoken
		// text keeps them.
		final Context ctx = context;
		if (ctx != null) {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(ctx, MARKUP.matcher(text).replaceAll(""), Toast.LENGTH_SHORT).show();
				}
			});
		}
		say(text, false, null);
	}

	public void toast(String text) {
		showTip(text);
	}

	public void stop() {
		ISpeakService service;
		synchronized (this) {
			// Callbacks are cleared first, so speech cut off here never runs its completion code.
			callbacks.clear();
			pending.clear();
			service = speakService;
		}
		if (service != null) {
			try {
				service.stop();
			} catch (RemoteException e) {
			}
		}
		if (tts != null) tts.stop();
	}

	private void say(String text, boolean flush, Runnable onDone) {
		ISpeakService service;
		int id;
		synchronized (this) {
			if (flush) callbacks.clear();
			id = ++nextId;
			if (onDone != null) callbacks.put(id, onDone);
			service = speakService;
		}
		if (service != null) {
			try {
				// The queue mode is QUEUE_FLUSH or QUEUE_ADD, and the same id comes back through
				// onSpeakState.
				service.speakText(flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, text, id, speakCallback);
				return;
			} catch (RemoteException e) {
				// 服务已断开：改用系统朗读
			}
		}
		// Reached when no service is bound or the remote call failed. The Runnable stored above
		// stays in place for the system path.
		ttsSpeak(text, flush, id);
	}

	/** 系统 TTS 不认引擎标记：去掉标记，[pN] 停顿累计后推迟回调. */
	private synchronized void ttsSpeak(String text, boolean flush, final int id) {
		Matcher m = MARKUP.matcher(text);
		long pause = 0;
		while (m.find()) {
			// Only p tags with digits add to the pause. "[p300]hi[p200]" gives 500 ms, and the
			// other tags are just removed.
			if ("p".equals(m.group(1)) && m.group(2).length() > 0) pause += Long.parseLong(m.group(2));
		}
		final Runnable onDone = callbacks.get(id);
		// The system engine cannot pause on a tag, so the total pause is emulated by delaying the
		// completion Runnable.
		if (onDone != null && pause > 0) {
			final long delay = pause;
			callbacks.put(id, new Runnable() {
				public void run() {
					handler.postDelayed(onDone, delay);
				}
			});
		}
		String plain = m.replaceAll("").trim();
		// Text made only of tags, or a missing context, completes at once. A flush also silences
		// the engine first. For example, playTone("[p50]", r) runs r about 50 ms later without
		// speaking.
		if (plain.length() == 0 || context == null) {
			if (flush && tts != null) tts.stop();
			done(id);
			return;
		}
		if (tts == null) {
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					onTtsInit(status);
				}
			});
			tts.setOnUtteranceProgressListener(progress);
		}
		int mode = flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
		if (flush) pending.clear();
		// The engine may refuse text before init finishes, so such refusals are saved for
		// onTtsInit to replay.
		if (tts.speak(plain, mode, null, String.valueOf(id)) != TextToSpeech.SUCCESS && !ttsReady) {
			pending.add(new Object[] { plain, mode, id });
		}
	}

	private synchronized void onTtsInit(int status) {
		// The language is set before replaying, so queued text is read in Chinese. pending is
		// cleared whether init succeeded or not.
		ttsReady = status == TextToSpeech.SUCCESS;
		if (ttsReady) {
			tts.setLanguage(Locale.CHINA);
			for (Object[] p : pending) {
				tts.speak((String) p[0], (Integer) p[1], null, String.valueOf(p[2]));
			}
		}
		pending.clear();
	}

	private void done(int id) {
		Runnable r;
		synchronized (this) {
			r = callbacks.remove(id);
		}
		// Service and engine callbacks arrive off the main thread, so completion Runnables are
		// posted to the main looper, where they can touch views.
		if (r != null) handler.post(r);
	}

	// ---- 设置 ----
	public int getSpeechSpeed() {
		return getInt("speech_speed", 50);
	}

	public int getInt(String key, int defValue) {
		// Before init(Context) prefs is null, so every getter returns its default and every put is
		// dropped.
		return prefs == null ? defValue : prefs.getInt(key, defValue);
	}

	public String getSetting(String key, String defValue) {
		return prefs == null ? defValue : prefs.getString(key, defValue);
	}

	public void putSetting(String key, String value) {
		if (prefs != null) prefs.edit().putString(key, value).apply();
	}

	public void putBooleanSetting(String key, boolean value) {
		if (prefs != null) prefs.edit().putBoolean(key, value).apply();
	}

	/** 把已 apply 的设置同步写入磁盘. */
	public void saveSettings() {
		if (prefs != null) prefs.edit().commit();
	}
}
