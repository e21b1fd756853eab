// Plain stand-in for a tracing agent: a_2, recording which traces are open.
package com.a.a.a;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class a_2 {
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Set<Long> OPEN = ConcurrentHashMap.newKeySet();

    /** Called before each trace; the stand-in has no agent to attach. */
    public static void a() {
    }

    /** Opens a trace and returns its new id. */
    public static long a(long parent, byte[] caller) {
        long id = NEXT_ID.incrementAndGet();
        OPEN.add(id);
        return id;
    }

    /** Closes a trace. */
    public static void b(long traceId) {
        OPEN.remove(traceId);
    }
}
