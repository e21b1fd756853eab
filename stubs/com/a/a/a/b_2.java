// Plain stand-in for a tracing agent: b_2, recording the last state reported per trace.
package com.a.a.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 {
    /** Last {operation, percent, state} per trace. */
    private final Map<Long, long[]> last = new ConcurrentHashMap<>();

    public void a(long trace, long operation, byte percent, byte state, Object[] args) {
        a(trace, operation, percent, state);
    }

    public void a(long trace, long operation, byte percent, byte state) {
        last.put(trace, new long[] { operation, percent, state });
    }
}
