// Stand-in for the faba5 Android utils library's Logger: the members this app calls.
package com.faba5.android.utils.log;

import android.util.Log;

/** Writes to android.util.Log with the class' simple name as tag. */
public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName());
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public void warn(Object msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
