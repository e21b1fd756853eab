// Stand-in for the faba5 Android utils library's UiMessage: the members this app calls.
package com.faba5.android.utils.ui;

/** A message for the user about an error. */
public class UiMessage {

    public enum Type { Login, Error }

    private final Throwable error;

    public UiMessage(Type type, Throwable error) {
        this.error = error;
    }

    /** The error's message, else its class' simple name; null without an error. */
    public String getText() {
        if (error == null) return null;
        String message = error.getMessage();
        return message != null ? message : error.getClass().getSimpleName();
    }
}
