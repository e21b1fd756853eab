// Plain stand-in for a tracing agent: ProgressLock, which records nothing of the progress reported.
package com.progress.lock.core;

public class ProgressLock {

    public void updateFormatted(long lock, long step, byte percent, byte state, Object[] args) {
    }

    public void update(long lock, long step, byte percent, byte state) {
    }
}
