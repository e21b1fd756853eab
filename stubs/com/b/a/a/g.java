// Stand-in for a tracing/util library's helper class g (obfuscated name): the member this app calls.
package com.b.a.a;

public final class g {
    private g() {
    }

    /** Null-safe equals. */
    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }
}
