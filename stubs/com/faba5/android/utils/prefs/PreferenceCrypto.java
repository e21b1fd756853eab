// Stand-in for the faba5 Android utils library's PreferenceCrypto: the members this app calls.
package com.faba5.android.utils.prefs;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for stored preference values. The AES key is the SHA-256 of the key text, the iv is hex
 * text, and ciphertext is standard Base64.
 */
public final class PreferenceCrypto {
    private static final String GCM = "AES/GCM/NoPadding";
    private static final String CBC = "AES/CBC/PKCS5Padding";

    private PreferenceCrypto() {
    }

    public static String defaultTransformation() {
        return GCM;
    }

    /** The fallback chain GCM, then CBC, then null. */
    public static String nextTransformation(String transformation) {
        if (GCM.equals(transformation)) {
            return CBC;
        }
        return null;
    }

    public static String encrypt(String transformation, String key, String iv, String text)
            throws Exception {
        if (transformation == null || key == null || text == null) {
            throw new IllegalArgumentException("transformation, key and text are required");
        }
        Cipher cipher = init(Cipher.ENCRYPT_MODE, transformation, key, iv);
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    /** Null for null cipherText; every failure is an IllegalArgumentException. */
    public static String decrypt(String transformation, String key, String iv, String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            if (transformation == null || key == null) {
                throw new IllegalArgumentException("transformation and key are required");
            }
            Cipher cipher = init(Cipher.DECRYPT_MODE, transformation, key, iv);
            byte[] out = cipher.doFinal(Base64.getDecoder().decode(cipherText));
            return new String(out, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot decrypt value", e);
        }
    }

    private static Cipher init(int mode, String transformation, String key, String iv)
            throws Exception {
        String jceName = transformation.replace("PKCS7Padding", "PKCS5Padding");
        byte[] keyBytes = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        String[] parts = jceName.split("/");
        String blockMode = parts.length > 1 ? parts[1] : "ECB";
        AlgorithmParameterSpec params = null;
        if ("GCM".equals(blockMode)) {
            params = new GCMParameterSpec(128, Arrays.copyOf(hex(iv, 12), 12));
        } else if (!"ECB".equals(blockMode)) {
            params = new IvParameterSpec(Arrays.copyOf(hex(iv, 16), 16));
        }
        Cipher cipher = Cipher.getInstance(jceName);
        cipher.init(mode, secretKey, params);
        return cipher;
    }

    /** Decodes hex text that must hold at least min bytes. */
    private static byte[] hex(String text, int min) {
        if (text == null || text.length() % 2 != 0 || text.length() / 2 < min) {
            throw new IllegalArgumentException("iv needs at least " + min + " bytes of hex");
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("iv is not hex text");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** True only when the Android key store holds a key for this iv. */
    public static boolean isKeyManaged(String transformation, String iv) {
        KeyStore store = androidKeyStore();
        try {
            return store != null && iv != null && store.containsAlias("pref_" + iv);
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes the key-store key for this iv; without a key store there is nothing to reset. */
    public static void resetKey(String iv) {
        KeyStore store = androidKeyStore();
        try {
            if (store != null && iv != null && store.containsAlias("pref_" + iv)) {
                store.deleteEntry("pref_" + iv);
            }
        } catch (Exception e) {
            // the key is gone or cannot be reached; either way nothing is left to reset
        }
    }

    private static KeyStore androidKeyStore() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            return store;
        } catch (Exception e) {
            return null;
        }
    }
}
