// Stand-in for the faba5 Android utils library's Column: the members this app calls.
package com.faba5.android.utils.database;

/** One SQLite column definition. */
public final class Column {
    private final String name;
    private final String type;

    private Column(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static Column primaryKey(String name) {
        return new Column(name, "INTEGER PRIMARY KEY AUTOINCREMENT");
    }

    public static Column longColumn(String name) {
        return new Column(name, "INTEGER");
    }

    public static Column stringColumn(String name, int length) {
        return new Column(name, "VARCHAR(" + length + ")");
    }

    public static Column integerColumn(String name) {
        return new Column(name, "INTEGER");
    }

    public String toSql() {
        return name + " " + type;
    }
}
