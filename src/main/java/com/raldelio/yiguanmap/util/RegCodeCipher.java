package com.raldelio.yiguanmap.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the cached activation ("RegCode" prefs): AES over the UTF-8 text, Base64 out.
 */
public class RegCodeCipher {

    // placeholder: the real key is not in the tree
    private static final String KEY = "KEY_HERE";

    private Cipher cipher(int mode) throws Exception {
        // SHA-256 yields 32 bytes and only the first 16 become the key, so this is AES-128
        // whatever KEY's length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher;
    }

    public String encrypt(String text) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws on text that isn't Base64 or wasn't encrypted with the same KEY. encrypt instead
     * wraps its errors in IllegalStateException.
     */
    public String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }
}
