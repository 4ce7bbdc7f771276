/*
 * Formats a non-negative byte count as a size string with "MB" replaced; negative sizes give an
 * empty string.
 */
package com.elvator.book;

import android.content.Context;
import android.text.format.Formatter;

public class FileSizeUtil {
	public static String formatSize(Context context, long size) {
		if (size >= 0) {
			return Formatter.formatFileSize(context, size).replace("MB", "兆");
		} else {
			return "";
		}
	}
}
