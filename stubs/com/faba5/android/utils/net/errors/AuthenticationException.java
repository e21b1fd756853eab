// Stand-in for the faba5 Android utils library's AuthenticationException: the members this app calls.
package com.faba5.android.utils.net.errors;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The first AuthenticationException in t's cause chain (t included), else null. */
    public static AuthenticationException from(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof AuthenticationException) return (AuthenticationException) c;
        }
        return null;
    }
}
