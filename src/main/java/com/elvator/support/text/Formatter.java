/*
 * Passes the byte count to FormatUtil.formatFileSize and returns its text unchanged.
 */
package com.elvator.support.text;

import com.elvator.common.FormatUtil;

public class Formatter {
	public static String formatSize(long bytes) {
		return FormatUtil.formatFileSize(bytes);
	}
}
