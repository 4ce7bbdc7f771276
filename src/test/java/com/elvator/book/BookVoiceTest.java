/*
 * Drives one voice test through the app's own screens: a plain-text book is opened the way a file
 * manager would hand it over, a voice of its own is picked for it in the voice settings screen,
 * and the row stored for the book is checked. The book is then reopened twice, and the test
 * compares TextToSpeech instances to see whether the third-party engine started. Every activity
 * built goes into opened, in build order, so close can tear them all down and the test can find
 * the settings screen at index 1. installSpeech has to run before any activity is built.
 */
package com.elvator.book;

import static com.elvator.Gestures.choose;
import static com.elvator.Gestures.rows;
import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.AudioFormat;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.ListView;

import com.elvator.Gestures;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J30: a voice of its own for one book (here a third-party TTS engine at speed 13), with which that book then reads. */
@RunWith(RobolectricTestRunner.class)
public class BookVoiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Build order matters: the first book open is index 0 and the settings screen is index 1.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void close() {
		// Each controller runs the lifecycle back out of its setup state, so the readers and the
		// settings screen release what they hold before the next test.
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	// As a file manager hands a book over (the manifest's VIEW filter).
	private void open(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
		// Resolves against the manifest's filters, so the test fails at this line if no activity
		// accepts a VIEW of text/plain.
		intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		opened.add(Robolectric.buildActivity(BookContentRead.class, intent).setup());
	}

	@Test
	public void bookVoiceIsStoredAndTheBookReadsWithIt() throws Exception {
		Gestures.installSpeech();
		BookSpeaker.callback = null; // the reader of the last test, which a new process has not
		// the host has an Android TTS engine installed
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "org.example.tts";
		engine.serviceInfo.name = "org.example.tts.Engine";
		engine.nonLocalizedLabel = "示例语音";
		// Registers the engine under the TTS service action, which makes it discoverable; its
		// label is the row chosen later under 语音引擎.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		File book = new File(app.getFilesDir(), "山居.txt");
		try (FileOutputStream o = new FileOutputStream(book)) {
			o.write("山中有雨。水边有花。\n".getBytes("UTF-8"));
		}

		open(book);
		// A swipe right on the reader's page opens the dialog whose list holds the voice option.
		swipe(BookContentRead.getPageView(), 500, 0);
		choose((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), "语音个性化配置");
		// Choosing that row started the settings screen; building it from that same intent lets it
		// know which book it configures.
		opened.add(Robolectric.buildActivity(VoiceSettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup());
		VoiceSettingsActivity settings = (VoiceSettingsActivity) opened.get(1).get();
		choose(settings.mListView, "使用个性化配置");
		choose(settings.mListView, "发音引擎");
		choose(settings.mListView, "第三方语音引擎");
		choose(settings.mListView, "语音引擎");
		choose(settings.mListView, "示例语音");
		choose(settings.mListView, "发音速度");
		choose(settings.mListView, "13");
		assertTrue(rows(settings.mListView).toString(), rows(settings.mListView).contains("发音速度,13"));
		assertTrue(spoken().contains("设置成功"));
		String voice;
		try (Cursor c = BookshelfDbHelper.getSharedDatabase(app).rawQuery("select voice from table_books where bookname = '山居.txt'", null)) {
			c.moveToFirst();
			voice = c.getString(0);
		}
		// The chosen speed shows up as [s13]; nothing after the final ';' is checked.
		assertTrue(voice, voice.startsWith("3;org.example.tts:[s13][v10][t5];"));

		// the free edition (no setting says otherwise) starts no third-party engine
		open(book);
		TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Gestures.tap(BookContentRead.getPageView());
		// If the tap had started an engine, the last instance would differ from the one captured
		// before it.
		assertSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());

		// opened again in the full edition, the book reads through that engine, its sound sped up by 1.36
		Settings.System.putInt(app.getContentResolver(), "com.elvator.setting.EvaluationVersion", 0);
		open(book);
		AtomicInteger played = new AtomicInteger();
		// Registered before the tap, so every byte any AudioTrack is handed during reading is
		// counted.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		Gestures.tap(BookContentRead.getPageView());
		// the engine answers as Android's TTS service does: ready, then one second of 16 kHz PCM for the first sentence
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow never calls onInit, so the test reports readiness itself; the reader then
		// synthesizes the first sentence, split at '。'.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("山中有雨。", shadowOf(tts).getLastSynthesizeToFileText());
		UtteranceProgressListener engineOut = shadowOf(tts).getUtteranceProgressListener();
		engineOut.onBeginSynthesis("1", 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
		// 32000 bytes is 16000 16-bit mono samples, one second at 16 kHz. Each sample is stored
		// low byte first, and the samples form a 220 Hz tone rather than zeros.
		byte[] pcm = new byte[32000];
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 220 * i / 16000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		engineOut.onAudioAvailable("1", pcm);
		engineOut.onDone("1");
		// The reader moves on to the second sentence off the test thread, so this polls up to 100
		// × 50 ms.
		for (int i = 0; i < 100 && !"水边有花。".equals(shadowOf(tts).getLastSynthesizeToFileText()); i++) Thread.sleep(50);
		assertEquals("水边有花。", shadowOf(tts).getLastSynthesizeToFileText());
		// Expects 32000 / 1.36 ≈ 23529 bytes played, give or take 640 bytes (1/50 of the input).
		assertEquals(32000 / 1.36, played.get(), 32000 / 50);
	}
}
