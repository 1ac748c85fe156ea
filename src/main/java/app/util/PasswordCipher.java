/*
 * encrypt builds a new Cipher on every call, so no cipher state is shared between calls. Its
 * Base64 output can contain '+', '/' and '=', which RequestSender URL-encodes when it sends str.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's encoding of the Wi-Fi password sent as 3004's str (and kept in prefs
 * editDevice/password): AES/ECB/PKCS5Padding over the UTF-8 bytes with the fixed 16-byte key
 * KEY, the result as Base64 without line breaks. The camera decodes it with the same key.
 */
public class PasswordCipher {

    public static final String KEY = "DvrWifiPassword!";

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's byte length fixes the AES variant: a KEY whose UTF-8 form is not 16, 24 or 32
        // bytes makes init throw, and encrypt passes that on.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
