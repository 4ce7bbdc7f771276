package com.elvator.book.sign;

import android.util.Base64;

public class Base64Encoder {
	/**
	 * Standard alphabet with padding and no line breaks, since the value goes into a form field
	 * or a header.
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
