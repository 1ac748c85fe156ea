/*
 * Computes a keyed HMAC-SHA256 code of a text as lowercase hex, using the key last passed to
 * updateKeyForModel on the same instance, so the key must be set before roundTrip.
 */
package com.garvevel.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The check code the app sends with 8099: a keyed transform (HMAC-SHA256, as lowercase hex) of
 * the text, usually the last 4 characters of the camera's SSID, with the model key the caller
 * read from prefs. The same text and key always give the same code.
 */
public class CCAlgo {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private byte[] key = new byte[0];

    public void updateKeyForModel(String modelKey) {
        // A null model key is stored as no key rather than failing.
        key = modelKey == null ? new byte[0] : modelKey.getBytes(UTF_8);
    }

    public String roundTrip(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // HMAC pads its key with zero bytes, so an empty key is the same as one zero byte
            // (SecretKeySpec refuses an empty array).
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            // A null text is hashed as zero-length input instead of throwing.
            byte[] digest = mac.doFinal(text == null ? new byte[0] : text.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes becomes two hex digits, so the result is always 64
            // characters; & 0xff turns a byte such as -1 into 255, printed as ff.
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so roundTrip declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
