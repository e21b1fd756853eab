package com.evnetia.android.cmis.client.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.faba5.android.utils.database.CursorCallback;
import com.faba5.android.utils.database.TableDefinition;

/**
 * The login history database: creates the tables it is given, at the highest of their versions.
 */
public class LoginDatabase extends SQLiteOpenHelper {

    private final TableDefinition[] tables;

    public LoginDatabase(Context context, String name, TableDefinition... tables) {
        super(context, name, null, maxVersion(tables));
        this.tables = tables;
    }

    public static LoginDatabase create(Context context) {
        return new LoginDatabase(context, "logins.db", LoginAutocomplete.table);
    }

    private static int maxVersion(TableDefinition[] tables) {
        int version = 1;
        for (TableDefinition table : tables) {
            version = Math.max(version, table.getVersion());
        }
        return version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableDefinition table : tables) {
            db.execSQL(table.createSql());
        }
    }

    /**
     * The tables hold a history only, so an upgrade starts them anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (TableDefinition table : tables) {
            db.execSQL(table.dropSql());
        }
        onCreate(db);
    }

    public Cursor query(TableDefinition table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return getReadableDatabase().query(table.getName(), columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Hands each row to the callback until onRow answers false; batch only marks the caller's trace.
     */
    public void queryWithCallback(TableDefinition table, String[] columns, String selection, String[] selectionArgs,
                                  String groupBy, String having, String orderBy, long batch, CursorCallback callback) {
        Cursor cursor = query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        try {
            if (callback.onStart(cursor, cursor != null ? cursor.getCount() : 0)) {
                while (cursor != null && cursor.moveToNext() && callback.onRow(cursor)) {
                }
            }
            callback.onFinish(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public long insert(TableDefinition table, ContentValues values) {
        return getWritableDatabase().insert(table.getName(), null, values);
    }

    public int update(TableDefinition table, ContentValues values, String where, String[] whereArgs) {
        return getWritableDatabase().update(table.getName(), values, where, whereArgs);
    }

    public int delete(TableDefinition table, String where, String[] whereArgs) {
        return getWritableDatabase().delete(table.getName(), where, whereArgs);
    }
}
