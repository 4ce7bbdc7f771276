/*
 * Turns the canonical request string from ChapterApi.createSecretKey into the secret_key value.
 * sign XORs each byte of the string with a byte of the app's signing-certificate signature and
 * with a one-byte key from computeXorKey, then Base64-encodes the result. The certificate
 * signature is read from the package manager once and cached in a static field.
 */
package com.elvator.book.zssqbook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignKeyUtil {

    /**
     * Cached once per process; sign loads it on the first call.
     */
    public static byte[] signature;

    public static byte computeXorKey() {
        byte[] bs = new byte[]{0, 0, 0, 0}; // key bytes (placeholder)

        // The key starts from this seed, and each byte of bs is XORed into it.
        byte ret = 0x58;

        for (byte b : bs) {
            ret = (byte) (ret ^ b);
        }

        return ret;
    }

    // XORs the content with the app's signing certificate signature and the XOR key, then Base64-encodes it
    public static String sign(Context context, String content) {
        // Loaded before the empty check, so even an empty call fills the cache.
        if (signature == null) {
            signature = loadSignature(context);
        }

        byte xorKey = computeXorKey();

        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // getBytes uses the platform default charset.
        byte[] query = content.getBytes();

        byte[] signed = new byte[query.length];

        for (int i = 0; i < query.length; i++) {
            byte sign_byte;
            // Content longer than the signature reuses its last byte: with a 3-byte signature
            // s0,s1,s2 and 5 bytes of content, positions 3 and 4 both use s2.
            if (i <= signature.length - 1) {
                sign_byte = signature[i];
            } else {
                sign_byte = signature[signature.length - 1];
            }
            signed[i] = (byte) (query[i] ^ sign_byte ^ xorKey);
        }

        // Base64.DEFAULT inserts line breaks, including one at the end.
        return Base64.encodeToString(signed, Base64.DEFAULT);
    }

    public static byte[] loadSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            Signature[] signs = packageInfo.signatures;

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // With several signers, the last certificate's signature is the one kept.
            for (int i = 0; i < signs.length; i++) {
                ByteArrayInputStream input = new ByteArrayInputStream(signs[i].toByteArray());
                X509Certificate sign509 = (X509Certificate) certFactory.generateCertificate(input);
                signature = sign509.getSignature();
            }
            return signature;
        } catch (Exception e) {

        }
        // On any failure the value already cached, possibly null, is returned.
        return signature;
    }
}
