// Stand-in for the faba5 Android utils library's CursorCallback: the members this app calls.
package com.faba5.android.utils.database;

import android.database.Cursor;

/** Receives query results row by row. */
public interface CursorCallback {
    boolean onStart(Cursor list, long listSize);

    boolean onRow(Cursor row);

    void onFinish(Cursor list);
}
