/*
 * Reads book text aloud by pulling text from a PlayerCallback and playing PCM audio on one shared
 * AudioTrack. Audio comes from two sources: a bound ISpeakService feeds it through ttsCallback,
 * and for the ThirdVoice engine an Android TextToSpeech feeds it through its progress listener.
 * Both push the audio into the PcmPlayer queue. The player thread writes queued audio to the
 * track; once a text is marked finished, it asks the callback for the next text and calls speak
 * again, so pages chain on their own. State is shared through static fields on a lazily created
 * singleton. start2 must run first, and nothing is spoken until bindSpeakService has connected.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.speak.aidl.ISpeakItemDataCallback;
import app.speak.aidl.ISpeakService;

import com.elvator.common.CommonUtil;
import com.elvator.common.TipManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.support.tts.InVoiceEngine;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BookSpeaker {

	/**
	 * ThirdVoice engine rate in hundredths, set by initThirdTts and divided by 100 in
	 * initListener; 350 becomes 3.5.
	 */
	private int speechRateValue;
	private static BookSpeaker instance = null;

	/**
	 * Producer–consumer queue: enqueue and finish come from callback threads, while run() drains
	 * chunks into the shared AudioTrack on its own thread. The queue and both flags change only
	 * under one lock, and notEmpty is signalled on every change so a waiting take() rechecks.
	 */
	public static class PcmPlayer implements Runnable {

		static final class AudioChunk {
			final byte[] data;

			AudioChunk(byte[] data) {
				this.data = data;
			}
		}

		private final Lock lock = new ReentrantLock();
		private final Condition notEmpty = lock.newCondition();
		/**
		 * Set by cancel and cleared only by clearChunks, so after a cancel nothing is queued and
		 * take() returns null until speak(..., true) runs.
		 */
		private volatile boolean cancelled;
		/**
		 * Marks that no more audio will come for the current text; reset() clears it before the
		 * next text.
		 */
		private volatile boolean finished;
		/**
		 * Static so speak() can tell whether a player thread is already draining the queue. speak()
		 * sets it before starting a thread, and run() sets and clears it.
		 */
		private static volatile boolean started = false;

		PcmPlayer() {
			reset();
		}

		void reset() {
			finished = false;
		}

		void finish() {
			try {
				lock.lock();
				finished = true;
				notEmpty.signal();
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Wakes a waiting take() so the player loop exits, then stops the track if it is playing
		 * so audio already written stops too.
		 */
		void cancel() {
			try {
				lock.lock();
				cancelled = true;
				notEmpty.signal();
			} finally {
				lock.unlock();
			}
			// 停止播放
			if (BookSpeaker.audioTrack != null && BookSpeaker.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				BookSpeaker.audioTrack.stop();
			}
		}

		/**
		 * Called by speak when shouldClear is true, so chunks from an earlier page never play
		 * after the new one starts.
		 */
		void clearChunks() {
			try {
				lock.lock();
				chunks.clear();
				// 之前的cancel可以重置一下
				cancelled = false;
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Drops audio after a cancel, so late callbacks cannot refill a stopped queue. The array
		 * reference is queued, not copied.
		 */
		public void enqueue(byte[] array, int offset, int length) {
			try {
				lock.lock();
				if (cancelled) return;

				AudioChunk chunk = new AudioChunk(array);

				chunks.add(chunk);
				notEmpty.signal();
			} finally {
				lock.unlock(); // 释放锁
			}
		}

		/**
		 * Blocks until a chunk, a cancel or a finish arrives. A cancel returns null even with
		 * chunks left; after a finish the remaining chunks still come out one by one, then null.
		 */
		byte[] take() throws InterruptedException {
			try {
				lock.lock();
				while (chunks.size() == 0 && !cancelled && !finished) {
					notEmpty.await();
				}
				if (cancelled) return null;

				AudioChunk ac = chunks.poll();
				if (ac == null) return null;

				return ac.data;
			} finally {
				lock.unlock();
			}
		}

		private final LinkedList<AudioChunk> chunks = new LinkedList<>();

		/**
		 * Loops because a streaming track may accept fewer bytes than offered, e.g. 8000 taken as
		 * 6000 then 2000. Stops on a zero or negative result and returns the count written so far.
		 */
		private int writeAll(AudioTrack track, byte[] bytes) {
			int r = 0;
			while (r < bytes.length) {
				int ret = track.write(bytes, r, bytes.length - r);
				if (ret <= 0) {
					return r;
				}
				r += ret;
			}
			return r;
		}

		@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
		@Override
		public void run() {
			try {
				// Holding the singleton's monitor keeps two player threads from writing at once; a
				// thread started by the chained speak() below waits here until this one returns.
				synchronized (BookSpeaker.getInstance()) {
					started = true;
					for (; ; ) {
						byte[] cached = take();
						if (cached == null) {
							break;
						}
						try {
							// play() is called here because cancel() stops the track; a failing
							// write is ignored so one bad chunk does not end playback.
							if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
								audioTrack.play();
							}
							writeAll(audioTrack, cached);
						} catch (Exception ignore) {
						}
					}
					// Cleared before chaining so the speak() below sees no running player and
					// starts a new thread.
					started = false;

					// Chains only when the audio ended without a cancel and playback is still on;
					// a null nextText ends the chain.
					if (!cancelled && playing && callback != null) {
						String nextText = callback.nextText();
						if (nextText != null) {
							BookSpeaker.getInstance().speak(nextText, false);
						}
					}
				}
			} catch (InterruptedException e) {
			}
		}

	}

	private static PcmPlayer pcmPlayer = null;

	/**
	 * PCM from the bound service; onItemsEnd marks the text finished. Both do nothing until speak
	 * has created pcmPlayer.
	 */
	public static ISpeakItemDataCallback.Stub ttsCallback = new ISpeakItemDataCallback.Stub() {
		@Override
		public void onItemData(byte[] data, int offset, int end) {
			if (pcmPlayer != null) {
				pcmPlayer.enqueue(data, offset, end);
			}
		}

		@Override
		public void onItemsEnd() {
			if (pcmPlayer != null) {
				pcmPlayer.finish();
			}
		}
	};

	public static boolean playing;

	/**
	 * Redmi 3S 使用系统音频流，其余使用音乐音频流
	 */
	private static int streamType = "Xiaomi_Redmi 3S_land".equals(CommonUtil.getDeviceName())
			? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_MUSIC;
	private static int sampleRate = 16000;
	private static int channels = 1;
	private static int encoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 8000 bytes is a quarter second at the default format: 16000 samples × 2 bytes gives 32000
	 * bytes per second.
	 */
	private static int bufferSize = 4000 * 2;

	/**
	 * Keeps the track when the format matches. Otherwise it releases the track and builds a new
	 * one with a new PcmSpeedChanger, e.g. when synthesis reports 22050 Hz while 16000 is
	 * recorded. Volume is set on every call.
	 */
	private static void initAudioTrack(int sampleRate, int encoding, int channels, float volume) {
		if (sampleRate != BookSpeaker.sampleRate ||
				BookSpeaker.encoding != encoding ||
				channels != BookSpeaker.channels) {
			releaseAudioTrack();
		}
		if (audioTrack == null) {
			BookSpeaker.sampleRate = sampleRate;
			BookSpeaker.encoding = encoding;
			BookSpeaker.channels = channels;
			audioTrack = new AudioTrack(streamType,
					BookSpeaker.sampleRate,
					BookSpeaker.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
					BookSpeaker.encoding,
					bufferSize,
					AudioTrack.MODE_STREAM);
			pcmBuffer = new PcmSpeedChanger(sampleRate, channels);
		}
		audioTrack.setStereoVolume(volume, volume);
	}

	/**
	 * Uses the service's isSpeaking once bound, else a system setting equal to 1; returns true
	 * when the remote call fails or the setting is missing.
	 */
	public static boolean isSpeakServiceEnabled(Context context) {
		boolean hasOrHas = true;
		if (service != null) {
			try {
				hasOrHas = service.isSpeaking();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			try {
				hasOrHas = Settings.System.getInt(context.getContentResolver(), "com.elvator.setting.EvaluationVersion") == 1;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		return hasOrHas;
	}

	private static AudioTrack audioTrack;



	public void setMusicPlayService(MusicPlayService musicPlayService) {
		this.musicPlayService = musicPlayService;
	}

	public void setMusicPaused(boolean paused) {
		if (musicPlayService != null) {
			musicPlayService.controlPlayback(paused);
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isMusicPlaying() {
		if (musicPlayService != null) {
			return musicPlayService.isPlaying();
		} else {
			return false;
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * True from start2 until stop2; pause leaves it set, unlike playing.
	 */
	boolean active = false;

	public MusicPlayService getMusicPlayService() {
		return musicPlayService;
	}

	public MusicPlayService musicPlayService = null;
	/**
	 * Created with each new AudioTrack; only the ThirdVoice listener feeds it.
	 */
	private static PcmSpeedChanger pcmBuffer;
	public static ISpeakService service = null;

	private float speechRate = 1.0f, volume = 1.0f, pitch = 100.0f;
	/**
	 * If pause or stop came before the engine was ready, the engine is shut down instead. Rate and
	 * pitch apply only when Chinese is available, but speaking starts either way.
	 */
	private TextToSpeech.OnInitListener initListener = status -> {
		if (!playing) {
			shutdownTts();
			return;
		}

		if (status == TextToSpeech.SUCCESS && isChineseAvailable(this.tts)) {
			// Chinese is supported
			this.tts.setSpeechRate(speechRateValue / 100.0f);
			this.tts.setPitch(pitch / 100.0f);
		}

		speakCurrentPage(); // initAudioTrack 会在 onBeginSynthesis 里
	};
	private static final HashMap<String, String> utteranceParams = new HashMap<>();
	private static int utteranceSeq = 0;
	private static int lastTextLength = 0;

	public static boolean speakFlag = false;

	/**
	 * Reuses the player with finished cleared, optionally drops old chunks, and starts a player
	 * thread if none runs. It then hands the text to the engine chosen in BookVoiceConfig. Nothing
	 * is requested for empty text or an unbound service.
	 */
	private void speak(String nextText, boolean shouldClear) {
		if (pcmPlayer == null) {
			pcmPlayer = new PcmPlayer();
		} else {
			pcmPlayer.reset();
		}

		if (shouldClear) {
			pcmPlayer.clearChunks();
		}
		if (!PcmPlayer.started) {
			PcmPlayer.started = true;
			new Thread(pcmPlayer).start();
		}

		try {
			nextText = nextText.replace("|", " ");

			if (nextText.length() > 0 && service != null) {
				switch (BookVoiceConfig.engine) {
					case SingleVoice:
						service.registerItemCallback(BookVoiceConfig.prefix + nextText, ttsCallback);
						break;
					// If speakItemData returns false, this and DoubleVoice fall back to
					// registerItemCallback with the Chinese prefix.
					case FollowDMVoice:
						if (!service.speakItemData(null, null, nextText, ttsCallback))
							service.registerItemCallback(BookVoiceConfig.cnPrefix + nextText, ttsCallback);
						break;
					case DoubleVoice:
						if (!service.speakItemData(BookVoiceConfig.cnPrefix, BookVoiceConfig.enPrefix, nextText, ttsCallback))
							service.registerItemCallback(BookVoiceConfig.cnPrefix + nextText, ttsCallback);
						break;
					case ThirdVoice:
						utteranceParams.clear();
						// The id cycles 0–9 from the previous text's count of letters, digits and
						// CJK characters. If that count was 23, the id is 4 and the file is 4.wav,
						// which onDone deletes by id.
						utteranceSeq = (lastTextLength + 1) % 10;
						String pureText = nextText.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "");
						lastTextLength = pureText.length();

						String utteranceId = String.valueOf(utteranceSeq);
						utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

						File audioFile = new File(context.getCacheDir(), utteranceSeq + ".wav");

						tts.synthesizeToFile(nextText, null, audioFile, utteranceId);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the China locale, then plain Chinese; any of the three available codes counts.
	 */
	private static boolean isChineseAvailable(TextToSpeech textToSpeech) {
		int result = textToSpeech.isLanguageAvailable(Locale.CHINA);
		if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
			return true;
		}
		result = textToSpeech.isLanguageAvailable(Locale.CHINESE);
		return result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

	}

	/**
	 * Leaving the field null makes initAudioTrack build a new track on its next call.
	 */
	public static void releaseAudioTrack() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	private Context context = null;

	/**
	 * Returns unless the companion package is installed. It sets the context and callback that the
	 * rest relies on. The ThirdVoice engine is built unless the evaluation flag is set, and its
	 * init listener speaks the first page; other engines get a 16 kHz mono track and speak at
	 * once.
	 */
	public void start2(Context context, PlayerCallback callback, long msStartDelay) {
		if (!CommonUtil.checkInstalled(context, "com.elvator.phoneapp")) return;

		setPlayingSetting(context, true);
		this.context = context;
		active = true;
		playing = true;
		BookSpeaker.callback = callback;
		if (BookSpeaker.callback != null) {
			BookSpeaker.callback.onStart2(msStartDelay);
		}

		if (BookVoiceConfig.engine == InVoiceEngine.ThirdVoice) {
			if (!TouchFormActivity.mStaticIsEvaluation) {
				initThirdTts(context);
			}
		} else {
			BookSpeaker.initAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
			speakCurrentPage();
		}
	}

	/**
	 * Cancels current audio and resets the id sequence. It maps preference levels to rate, volume
	 * and pitch, then creates the engine; speaking starts in initListener.
	 */
	@SuppressLint("NewApi")
	private void initThirdTts(Context context) {
		if (pcmPlayer != null) {
			pcmPlayer.cancel();
		}
		utteranceSeq = 0;
		lastTextLength = 0;

		int thirdTtsSpeed = BookVoiceConfig.voicePreference.getThirdTtsSpeed();
		speechRate = 1.0f;
		// Above 10 the engine rate stays 6.0 and the speed changer does the rest: 12 gives 1 + 2 ×
		// 0.12 = 1.24. Below 4, level 2 gives 10 + 180/4 = 55; from 4 to 10 the value rises from
		// 100 to 600, e.g. 7 gives 350.
		if (thirdTtsSpeed > 10)
		{
			speechRateValue = 600;
			speechRate = 1.0f + (thirdTtsSpeed - 10) * 0.12f;
		} else if (thirdTtsSpeed < 4)
		{
			speechRateValue = 10 + (thirdTtsSpeed * 90 / 4);
		} else
		{
			speechRateValue = 100 + ((thirdTtsSpeed - 4) * 500 / 6);
		}

		volume = BookVoiceConfig.voicePreference.getThirdTtsVolume() / 10.0f;

		int thirdTtsPitch = BookVoiceConfig.voicePreference.getThirdTtsPitch();
		// Level 5 maps to 100, a pitch of 1.0. Below it, 2 gives 25 + 30 = 55; above it, 10 gives
		// 100 + 300 = 400.
		if (thirdTtsPitch < 5)
			pitch = 25 + thirdTtsPitch * 75 / 5;
		else
			pitch = 100 + (thirdTtsPitch - 5) * 300 / 5;

		String ttsName = BookVoiceConfig.thirdTtsName;
		try {
			// Falls back to the public three-argument constructor if the five-argument one is
			// missing or fails.
			Constructor constructor = TextToSpeech.class.getDeclaredConstructor(Context.class, TextToSpeech.OnInitListener.class, String.class, String.class, boolean.class);
			tts = (TextToSpeech) constructor.newInstance(context, initListener, ttsName, null, false);
		} catch (Exception e) {
			e.printStackTrace();
			tts = new TextToSpeech(context, initListener, ttsName);
		}
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {

			}

			@Override
			public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
				super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
				// The track is built here because only now are the synthesis rate, format and
				// channel count known.
				initAudioTrack(sampleRateInHz, audioFormat, channelCount, volume);
				pcmBuffer.setSpeed(speechRate);
			}

			@SuppressLint("NewApi")
			@Override
			public void onAudioAvailable(String utteranceId, byte[] audio) {
				super.onAudioAvailable(utteranceId, audio);
				// Each drained batch is samplesAvailable × 2 bytes × channels, e.g. 320 stereo
				// samples make 1280 bytes.
				pcmBuffer.putBytes(audio, audio.length);
				while (true) {
					int bufSize = pcmBuffer.samplesAvailable();
					if (bufSize <= 0) break;
					byte[] cache = new byte[bufSize * 2 * channels];
					pcmBuffer.receiveBytes(cache, cache.length);
					pcmPlayer.enqueue(cache, 0, cache.length);
				}
			}

			@Override
			public void onDone(String utteranceId) {
				// flush releases audio the changer still holds; finish then lets the player drain
				// it and chain the next page.
				pcmBuffer.flush();
				while (true) {
					int bufSize = pcmBuffer.samplesAvailable();
					if (bufSize <= 0) break;
					byte[] cache = new byte[bufSize * 2 * channels];
					pcmBuffer.receiveBytes(cache, cache.length);
					pcmPlayer.enqueue(cache, 0, cache.length);
				}
				pcmPlayer.finish();
				//noinspection ResultOfMethodCallIgnored
				new File(context.getCacheDir(), utteranceId + ".wav").delete();
			}

			@Override
			public void onError(String utteranceId) {
				TipManager.getInstance().speakTip("第三方语音库出现异常");
			}
		});
	}

	private void shutdownTts() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

	/**
	 * Unlike stop2, keeps active set; cancelling drops queued audio, so resume restarts from
	 * speakCurrentPage.
	 */
	public void pause() {
		if (context != null) {
			setPlayingSetting(context, false);
		}
		if (BookSpeaker.callback != null) {
			BookSpeaker.callback.onSpeakPaused();
		}
		playing = false;

		if (pcmPlayer != null) {
			pcmPlayer.cancel();
		}
		shutdownTts();
	}

	/**
	 * Any failure to write the system setting is ignored; TipManager always gets the value.
	 */
	private void setPlayingSetting(Context context, boolean isPlaying) {
		try {
			Settings.System.putInt(context.getContentResolver(),
					"DMBookPlaying",
					isPlaying ? 1 : 0);
		} catch (Throwable e) {
		}
		TipManager.getInstance().putBooleanSetting("DMBookPlaying", isPlaying);
	}

	/**
	 * Repeats the start2 path with the stored context and callback.
	 */
	public void resume() {
		if (!CommonUtil.checkInstalled(context, "com.elvator.phoneapp")) return;

		if (context != null) {
			setPlayingSetting(context, true);
		}
		if (BookSpeaker.callback != null) {
			BookSpeaker.callback.onSpeakResumed();
		}
		playing = true;
		if (BookVoiceConfig.engine == InVoiceEngine.ThirdVoice) {
			if (!TouchFormActivity.mStaticIsEvaluation) {
				initThirdTts(context);
			}
		} else {
			BookSpeaker.initAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
			speakCurrentPage();
		}
	}

	public void stop2() {
		if (context != null) {
			setPlayingSetting(context, false);
		}
		if (BookSpeaker.callback != null) {
			BookSpeaker.callback.stop();
		}
		playing = false;
		active = false;
		if (pcmPlayer != null) {
			pcmPlayer.cancel();
		}
		shutdownTts();
	}

	/**
	 * Needs a bound service and the callback from start2; true clears stale chunks and any earlier
	 * cancel.
	 */
	private void speakCurrentPage() {
		if (service != null) {
			String text = BookSpeaker.callback.nextText();
			if (text != null) {
				speak(text, true);
			}
		}
	}

	private TextToSpeech tts;

	/**
	 * Returns if already bound; binds only when both this package and the companion package are
	 * installed.
	 */
	public static void bindSpeakService(Context service) {
		if (BookSpeaker.service != null) return;

		if (CommonUtil.checkInstalled(service, service.getPackageName())
				&& CommonUtil.checkInstalled(service, "com.elvator.phoneapp")) {
			service.bindService(TipManager.createSpeakIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			BookSpeaker.service = null;
			// The field was just cleared, so TipManager is handed null.
			TipManager.getInstance().setSpeakService(service, CommonUtil.APP_SPEAK_SERVICE_PACKAGE_NAME, serviceConnection);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BookSpeaker.service = ISpeakService.Stub.asInterface(service);
			TipManager.getInstance().setSpeakService(BookSpeaker.service, CommonUtil.APP_SPEAK_SERVICE_PACKAGE_NAME, serviceConnection);
		}
	};

	static PlayerCallback callback;
	// Set once the reader has started the speech service and the tips.
	public static boolean serviceInited;

	/**
	 * The player's run() locks on this object.
	 */
	public static BookSpeaker getInstance() {
		if (instance != null) return instance;

		instance = new BookSpeaker();

		return instance;
	}

	/**
	 * nextText returns null when there is nothing more, which stops chaining.
	 */
	public interface PlayerCallback {
		void onStart2(long msDelay);

		void stop();

		void onSpeakPaused();

		String nextText();

		void onSpeakResumed();
	}
}
