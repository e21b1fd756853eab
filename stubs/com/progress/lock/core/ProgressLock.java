// Plain stand-in for a tracing agent: ProgressLock, recording the last progress reported per lock.
package com.progress.lock.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressLock {
    /** Last {step, percent, state} per lock. */
    private final Map<Long, long[]> last = new ConcurrentHashMap<>();

    public void updateFormatted(long lock, long step, byte percent, byte state, Object[] args) {
        update(lock, step, percent, state);
    }

    public void update(long lock, long step, byte percent, byte state) {
        last.put(lock, new long[] { step, percent, state });
    }
}
