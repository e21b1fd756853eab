// Stand-in for the faba5 Android utils library's ByteEncoder: the members this app calls.
package com.faba5.android.utils.common;

public final class ByteEncoder {
    private ByteEncoder() {
    }

    /** Hex text, two digits per byte; null for null. */
    public static CharSequence encode(byte[] bytes, boolean upperCase) {
        if (bytes == null) {
            return null;
        }
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(digits.charAt((b >> 4) & 0xf)).append(digits.charAt(b & 0xf));
        }
        return sb;
    }
}
