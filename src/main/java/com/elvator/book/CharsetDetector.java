package com.elvator.book;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Guesses a text file's encoding and answers it under one of the names the reader handles:
 * "UTF-8" (with BOM), "utf-16" (with BOM), "utf-8", "big5", or "gb2312" for the GBK family and
 * anything undecided.
 */
public class CharsetDetector {

	public static String detect(File file) {
		byte[] buf = new byte[4096];
		UniversalDetector detector = new UniversalDetector();
		try (InputStream in = new FileInputStream(file)) {
			int n = in.read(buf);
			if (n >= 3 && (buf[0] & 0xff) == 0xef && (buf[1] & 0xff) == 0xbb && (buf[2] & 0xff) == 0xbf) {
				return "UTF-8";
			}
			if (n >= 2 && ((buf[0] & 0xff) == 0xff && (buf[1] & 0xff) == 0xfe
					|| (buf[0] & 0xff) == 0xfe && (buf[1] & 0xff) == 0xff)) {
				return "utf-16";
			}
			while (n > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, n);
				n = in.read(buf);
			}
			detector.dataEnd();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String name = detector.getDetectedCharset();
		if (name == null) {
			return "gb2312";
		}
		name = name.toUpperCase();
		if (name.equals("UTF-8")) {
			return "utf-8";
		} else if (name.startsWith("UTF-16")) {
			return "utf-16";
		} else if (name.contains("BIG5")) {
			return "big5";
		}
		return "gb2312";
	}
}
