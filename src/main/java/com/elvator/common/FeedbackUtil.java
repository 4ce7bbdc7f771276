/*
 * Provides clipboard helpers, a version lookup and short sound effects. playEffect lazily creates
 * one shared SoundPool and caches a sound id for each raw resource. It does nothing until
 * TipManager has been given a context.
 */
package com.elvator.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.elvator.book.R;

public class FeedbackUtil {
	public enum EffectType {
		EFFECT_TYPE_LINE_SWITCH, EFFECT_TYPE_NAV_RIGHT
	}

	private static SoundPool soundPool;
	private static final SparseIntArray sounds = new SparseIntArray();

	public static void copyToClipboard(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/** 追加到剪贴板现有文字之后. */
	public static void appendToClipboard(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		// With an empty clipboard the new text becomes the whole clip. Otherwise the text of the
		// first item stays in front of it.
		CharSequence old = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(context) : "";
		cm.setPrimaryClip(ClipData.newPlainText("text", old + text));
	}

	/** 未安装时返回 -1. */
	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** 换行音或翻页音；每种音效首次使用时载入，载入完成即播放. */
	public static synchronized void playEffect(EffectType type) {
		Context context = TipManager.getInstance().context;
		if (context == null) return;
		// Any type other than the line switch plays the page sound.
		int res = type == EffectType.EFFECT_TYPE_LINE_SWITCH ? R.raw.line_switch : R.raw.page_switch;
		if (soundPool == null) {
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int soundId, int status) {
					// This listener fires for every load, so the first use of a sound plays as
					// soon as its sample is ready. Status 0 means the load succeeded.
					if (status == 0) pool.play(soundId, 1, 1, 0, 0, 1);
				}
			});
		}
		int soundId = sounds.get(res);
		// SparseIntArray returns 0 for a missing key, so an unseen resource is loaded here, and
		// the load listener plays it.
		if (soundId == 0) {
			sounds.put(res, soundPool.load(context, res, 1));
		} else {
			soundPool.play(soundId, 1, 1, 0, 0, 1);
		}
	}
}
