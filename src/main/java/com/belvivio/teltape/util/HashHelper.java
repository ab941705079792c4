/*
 * Hashes text into a short fixed-length string: MD5 over the UTF-8 bytes gives 16 bytes, which
 * NO_WRAP Base64 writes as 24 characters, two of them '=' padding.
 */
package com.belvivio.teltape.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {
    /**
     * MD5 of the UTF-8 text, Base64 encoded.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
