/*
 * Keeps process-wide voice settings and small helpers for the book reader. applyVoicePreference
 * copies the engine, third-party engine name and prefixes into static fields that BookSpeaker
 * reads when speaking, so it must run before reading starts. On class load the static block seeds
 * appPreference from ConfigStore once. The other helpers open the page-jump dialog, speak one
 * character, append text to a file, check the network and open the content screen.
 */
package com.elvator.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;

import com.elvator.common.CommonUtil;
import com.elvator.common.ConfigStore;
import com.elvator.common.TipManager;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class BookVoiceConfig {
	public static String cnPrefix, enPrefix;

	public static BookContentRead getContentRead() {
		return contentRead;
	}

	public static void setContentRead(BookContentRead contentRead) {
		BookVoiceConfig.contentRead = contentRead;
	}

	private static BookContentRead contentRead = null;

	/**
	 * Returns false after starting the content activity when a BookContentRead is set, true when
	 * nothing was opened.
	 */
	public static boolean openBookContent(Context context)
	{
		if (contentRead != null)
		{
			Intent intent = new Intent(context, BookContentRead.class);
			context.startActivity(intent);
			return false;
		}
		return true;
	}

	/**
	 * Cuts at the last dot, so notes.v2.txt gives notes.v2. With no dot or only a leading one
	 * (README, .hidden), the result is an empty string.
	 */
	public static String getFileNameWithoutExtension(File file)
	{
		String fileNameNoExt = "";
		String fileFullName = file.getName();
		int dotIndex = fileFullName.lastIndexOf(".");
		if ((dotIndex == -1) || (dotIndex <= 0))
		{
			return fileNameNoExt;
		}
		return fileFullName.substring(0, dotIndex);
	}
	
	public static void showPageJumpInput(Activity context, InputDialog.IInputHandler handler, final int maxPage)
	{
		InputDialog.openInput(context, "请输入要跳转到的页数", null, null, InputType.TYPE_CLASS_NUMBER, new Validator()
		{
			@Override
			public String getLimitString()
			{
				return "输入范围为１到" + maxPage;
			}
			
			@Override
			public int getMaxLength()
			{
				return -1;
			}
			
			@Override
			public boolean isMultiLine()
			{
				return false;
			}
			
			@Override
			public String isValid(String text)
			{
				try
				{
					int page = Integer.valueOf(text);
					if (page >= 1 && page <= maxPage)
					{
						return null;
					}
					else
					{
						return "输入不正确，请输入１到" + maxPage + "的数字";
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return "输入有误，请重新输入";
				}
			}
		}, handler);
	}
	
	public static void showPageJumpInputFromFragment(CommonListFragment fragment, InputDialog.IInputHandler handler, final int maxPage)
	{
		Activity context = fragment.getActivity();
		showPageJumpInput(context, handler, maxPage);
	}
	
	/**
	 * Speaks CommonUtil's description when one exists. Otherwise it speaks the character with the
	 * "[p500]" suffix, then runs a task that asks the speak service for an explanation via the
	 * speakNowWithExplanation extra.
	 */
	public static void speakCharacter(Character charToSpeak)
	{
		if(charToSpeak == null)
		{
			return;
		}
		
		char c = charToSpeak;
		String voice = CommonUtil.getCharDescription(c, true, true,
				true);
		if (voice != null)
		{
			TipManager.getInstance().speak(voice);
		}
		else
		{
			final TipManager instance = TipManager.getInstance();
			instance.speakThen(charToSpeak + "[p500]",
					new Runnable() {
						@Override
						public void run() {
							Intent inputSpeakService = TipManager.createSpeakIntent();
							inputSpeakService
									.putExtra(
											"speakNowWithExplanation",
											String.valueOf(c));
							BookApplication.instance.startService(inputSpeakService);
						}
					});
		}
	}
	
	/**
	 * Appends the text as given, with no line break; write errors are printed and close errors
	 * ignored.
	 */
	public static void appendToFile(String text, String savePath) {
		BufferedWriter bw = null;
		try {
			File txtFile = new File(savePath);
			bw = new BufferedWriter(new FileWriter(txtFile, true));
			bw.write(text);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bw.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Forwards only when background music is enabled for book reading.
	 */
	public static void setMusicPaused(boolean isPaused) {
		if(BookApplication.getInstance().isBookPlayBgMusic())
		{
			BookSpeaker.getInstance().setMusicPaused(isPaused);
		}
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	public static void applyVoicePreference(InVoicePreference voicePreference) {
		// reloadPrefix gets this preference before prefix, cnPrefix and enPrefix are read back
		// below.
		InVoiceHelper.reloadPrefix(voicePreference);
		BookVoiceConfig.voicePreference = voicePreference;
		
		engine = voicePreference.getInVoiceEngine();
		thirdTtsName = voicePreference.getThirdTtsName();
		
		prefix = InVoiceHelper.getPrefix();
		cnPrefix = InVoiceHelper.getCNPrefix();
		enPrefix = InVoiceHelper.getENPrefix();
	}
	
	public static InVoicePreference voicePreference = null;
	public static final InVoicePreference appPreference = new InVoicePreference(BookApplication.instance, false);
	static {
		if (appPreference.getInt(appPreference.PRE_INVOICE_ORDINAL, -1) == -1) // 仅首次写入
		{
			// ConfigStore defaults apply here: speed 6, volume 8, pitch 5, role 3, style 1, and
			// digits, words and effect mode 0. This block runs after appPreference is built
			// because static initializers run in textual order.
			boolean use3rdParty = ConfigStore.getInstance().getValue("use_thirdparty_tts", false);
			appPreference.setInVoiceEngine(use3rdParty ? InVoiceEngine.ThirdVoice : InVoiceEngine.SingleVoice);
			int speed = ConfigStore.getInstance().getValue("IvTTSSPEEDValue_b", 6);
			int volume = ConfigStore.getInstance().getValue("IvTTSVOLUMEValue_b", 8);
			int pitch = ConfigStore.getInstance().getValue("IvTTSPITCHValue_b", 5);
			int digit = ConfigStore.getInstance().getValue("IvTTSREADDIGIT_b", 0);
			int word = ConfigStore.getInstance().getValue("IvTTSREADWORD_b", 0);
			int veMode = ConfigStore.getInstance().getValue("IvTTSVEMODE_b", 0);
			int role = ConfigStore.getInstance().getValue("IvTTSROLEValue_b", 3);
			int style = ConfigStore.getInstance().getValue("IvTTSSPEAKSTYLE_b", 1);
			
			appPreference.putInt(appPreference.PRE_ROLE, role);
			appPreference.putInt(appPreference.PRE_SPEED, speed);
			appPreference.putInt(appPreference.PRE_VOLUME, volume);
			appPreference.putInt(appPreference.PRE_PITCH, pitch);
			appPreference.putInt(appPreference.PRE_NUMBER, digit);
			appPreference.putInt(appPreference.PRE_WORD, word);
			appPreference.putInt(appPreference.PRE_EFFECT, veMode);
			appPreference.putInt(appPreference.PRE_STYLE, style);
		}
	}
	/**
	 * Null until applyVoicePreference runs; BookSpeaker.speak switches on it.
	 */
	public static InVoiceEngine engine;
	public static String thirdTtsName;// 第三方TTS引擎
	public static String prefix;
}
