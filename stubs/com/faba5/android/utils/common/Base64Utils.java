// Stand-in for the faba5 Android utils library's Base64Utils: the members this app calls.
package com.faba5.android.utils.common;

import java.util.Base64;

public final class Base64Utils {
    private Base64Utils() {
    }

    /** Standard Base64 without line wrapping; null for null. */
    public static CharSequence encode(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }
}
