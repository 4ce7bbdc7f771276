/*
 * Encodes a string by XORing each byte with a byte of the app's signing-certificate signature and
 * with a one-byte key, then Base64-encoding the result. The signature is loaded from the package
 * manager on the first encrypt call and kept in a static field.
 */
package com.elvator.book.sign;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.elvator.book.BookApplication;
import com.elvator.support.Fusion;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SignatureCipher {
	public static byte[] signature;

	public static byte computeKey() {
		byte[] key = new byte[] {
				0x00,
				0x00,
				0x00,
				0x00
		};
		byte v = 0x58;
		// Folds the seed through XOR with every array byte; the array is fixed, so each call
		// returns the same key.
		for (byte b : key) {
			v = (byte) (v ^ b);
		}
		return v;
	}

	public static String encrypt(String content) {
		if (signature == null) {
			signature = loadSignature(BookApplication.instance);
		}
		byte key = computeKey();

		if (Fusion.isEmpty(content)) {
			return null;
		}

		// getBytes uses the platform default charset.
		byte[] rawData = content.getBytes();

		byte[] encData = new byte[rawData.length];

		// 超出签名长度的部分重复使用签名的最后一个字节
		for (int i = 0; i < rawData.length; i++) {
			// With a 3-byte signature and 5 content bytes, signature indices 0, 1, 2, 2, 2 are
			// used.
			byte c = signature[(i <= signature.length - 1 ? i : signature.length - 1)];
			encData[i] = (byte) (rawData[i] ^ c ^ key);
		}

		return Base64Encoder.encode(encData);
	}

	public static byte[] loadSignature(Context context) {

		try {
			Signature[] signatures = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES).signatures;
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");

			for (int i = 0; i < signatures.length; i++) {
				ByteArrayInputStream in = new ByteArrayInputStream(signatures[i]
						.toByteArray());
				X509Certificate cert = null;
				cert = (X509Certificate) certFactory.generateCertificate(in);

				// Each certificate overwrites the field, so the last one wins; any exception
				// leaves the field as it was.
				signature = cert.getSignature();

				Log.e("tag", "public key:"
						+ Arrays.toString(cert.getSignature()));
			}
		} catch (Exception e) {
		}

		return signature;
	}
}
