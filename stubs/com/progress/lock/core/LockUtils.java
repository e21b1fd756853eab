// Plain stand-in for a tracing agent: LockUtils, recording which progress locks are held.
package com.progress.lock.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LockUtils {
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Set<Long> HELD = ConcurrentHashMap.newKeySet();

    public static long acquire(long parent, byte[] sessionId) {
        long id = NEXT_ID.incrementAndGet();
        HELD.add(id);
        return id;
    }

    public static void release(long lock) {
        HELD.remove(lock);
    }
}
