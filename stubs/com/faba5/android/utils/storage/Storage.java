// Stand-in for the faba5 Android utils library's Storage: the members this app calls.
package com.faba5.android.utils.storage;

import com.a.a.a.b_2;

/** Base of the app's storages (subclasses are made by reflection); each storage owns one tracer. */
public class Storage {
    private final b_2 tracer = new b_2();

    public Storage() {
    }

    public b_2 getTracer() {
        return tracer;
    }
}
