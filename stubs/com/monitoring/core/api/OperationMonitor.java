// Plain stand-in for a tracing agent: OperationMonitor, recording the operations it is told about.
package com.monitoring.core.api;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OperationMonitor {
    private static final OperationMonitor INSTANCE = new OperationMonitor();
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /** Start time (ms) of each running operation. */
    private static final Map<Long, Long> RUNNING = new ConcurrentHashMap<>();

    public static OperationMonitor getInstance() {
        return INSTANCE;
    }

    /** The trace id as 8 big-endian bytes. */
    public static byte[] createKey(long traceId) {
        return ByteBuffer.allocate(Long.BYTES).putLong(traceId).array();
    }

    public static long start(long parent, byte[] key) {
        long id = NEXT_ID.incrementAndGet();
        RUNNING.put(id, System.currentTimeMillis());
        return id;
    }

    public static void stop(long id) {
        RUNNING.remove(id);
    }
}
