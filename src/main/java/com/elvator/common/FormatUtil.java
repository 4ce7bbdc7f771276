/*
 * Formats timestamps as Chinese date-time text. File sizes go through FileSizeUtil using
 * TipManager's context, which is null until TipManager.init runs.
 */
package com.elvator.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.elvator.book.FileSizeUtil;

public class FormatUtil {
	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(new Date(millis));
	}

	public static String formatFileSize(long bytes) {
		return FileSizeUtil.formatSize(TipManager.getInstance().context, bytes);
	}
}
