/*
 * Wraps the SQLite file "logins.db", whose one table and version come from
 * LoginAutocomplete.table. Each read or write opens the readable or writable database on demand
 * and names the table through the TableDefinition the caller passes. queryWithCallback runs a
 * query and streams it through CursorCallback: onStart with the row count, onRow per row, then
 * onFinish, and it closes the cursor itself.
 */
package com.evnetia.android.cmis.client.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.faba5.android.utils.database.CursorCallback;
import com.faba5.android.utils.database.TableDefinition;

/**
 * The login history database: the table of LoginAutocomplete, at its version.
 */
public class LoginDatabase extends SQLiteOpenHelper {

    private LoginDatabase(Context context) {
        // The helper compares this version with the one stored in the file, so raising the table's
        // version makes the next open call onUpgrade.
        super(context, "logins.db", null, LoginAutocomplete.table.getVersion());
    }

    public static LoginDatabase create(Context context) {
        return new LoginDatabase(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by the helper only when the file has no schema yet, on the first
        // getReadableDatabase or getWritableDatabase call.
        db.execSQL(LoginAutocomplete.table.createSql());
    }

    /**
     * The table holds a history only, so an upgrade starts it anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(LoginAutocomplete.table.dropSql());
        onCreate(db);
    }

    public Cursor query(TableDefinition table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        // The caller owns the returned cursor and must close it; the first call may create or
        // upgrade the database.
        return getReadableDatabase().query(table.getName(), columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Hands each row to the callback until onRow answers false; batch only marks the caller's trace.
     */
    public void queryWithCallback(TableDefinition table, String[] columns, String selection, String[] selectionArgs,
                                  String groupBy, String having, String orderBy, long batch, CursorCallback callback) {
        Cursor cursor = query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        try {
            // A null cursor reports 0 rows; if onStart answers false no row is read, but onFinish
            // still runs.
            if (callback.onStart(cursor, cursor != null ? cursor.getCount() : 0)) {
                // moveToNext runs before onRow, so onRow always sees a fresh row; the loop ends at
                // the last row or when onRow answers false.
                while (cursor != null && cursor.moveToNext() && callback.onRow(cursor)) {
                }
            }
            // Not reached if a callback throws, but the finally block still closes the cursor.
            callback.onFinish(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public long insert(TableDefinition table, ContentValues values) {
        // Returns the new row id, or -1 when SQLite rejects the row.
        return getWritableDatabase().insert(table.getName(), null, values);
    }

    public int update(TableDefinition table, ContentValues values, String where, String[] whereArgs) {
        // Returns the number of rows changed; a null where changes every row.
        return getWritableDatabase().update(table.getName(), values, where, whereArgs);
    }

    public int delete(TableDefinition table, String where, String[] whereArgs) {
        // Returns the number of rows deleted; a null where deletes every row.
        return getWritableDatabase().delete(table.getName(), where, whereArgs);
    }
}
