// Stand-in for the faba5 Android utils library's HashUtils: the members this app calls.
package com.faba5.android.utils.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class HashUtils {
    private HashUtils() {
    }

    /** Hex SHA-256 of the UTF-8 text. */
    public static String digest(String text) {
        return hash(text, "SHA-256");
    }

    /** Hex digest of the UTF-8 text; null for null text. An unknown algorithm is an IllegalArgumentException. */
    public static String hash(String text, String algorithm) {
        if (text == null) {
            return null;
        }
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return ByteEncoder.encode(d, false).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * PBKDF2 key (10000 iterations, 256 bits); null algorithm means PBKDF2WithHmacSHA256. Null when
     * the algorithm is not available or password or salt is null.
     */
    public static SecretKey deriveKey(String algorithm, String password, byte[] salt) {
        if (password == null || salt == null) {
            return null;
        }
        String name = algorithm != null ? algorithm : "PBKDF2WithHmacSHA256";
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(name);
            return factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
