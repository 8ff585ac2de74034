/*
 * Computes SHA-1 digests and HMAC-SHA256 codes of text through the JCA. Strings are encoded as
 * UTF-8 and results as lower-case hex. A GeneralSecurityException from either algorithm is
 * rethrown as IllegalStateException.
 */
package org.valrivik.platform.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HashingUtils {

    private HashingUtils() {
    }

    /**
     * The SHA-1 of the UTF-8 bytes, in lower-case hex.
     */
    public static String sha1(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The HMAC-SHA256 of the message's UTF-8 bytes under the key's, in lower-case hex.
     */
    public static String hmacSha256(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02x prints the unsigned value in two digits, so -1 gives ff and 10
            // gives 0a; SHA-1 yields 40 characters and HMAC-SHA256 yields 64.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
