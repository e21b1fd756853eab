// Stand-in for the faba5 Android utils library's Storage: the members this app calls.
package com.faba5.android.utils.storage;

import com.progress.lock.core.ProgressLock;

/** Base of the app's storages (subclasses are made by reflection); each storage owns one tracer. */
public class Storage {
    private final ProgressLock tracer = new ProgressLock();

    public Storage() {
    }

    public ProgressLock getTracer() {
        return tracer;
    }
}
