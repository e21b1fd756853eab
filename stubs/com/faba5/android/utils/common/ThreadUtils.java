// Stand-in for the faba5 Android utils library's ThreadUtils: the members this app calls.
package com.faba5.android.utils.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ThreadUtils-async");
        t.setDaemon(true);
        return t;
    });

    private ThreadUtils() {
    }

    public static void runAsync(Runnable r) {
        EXECUTOR.execute(r);
    }
}
