// Stand-in for the faba5 Android utils library's TableDefinition: the members this app calls.
package com.faba5.android.utils.database;

/** A table name, its schema version and its columns. */
public final class TableDefinition {
    private final String name;
    private final int version;
    private final Column[] columns;

    public TableDefinition(String name, int version, Column... columns) {
        this.name = name;
        this.version = version;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sb.append(i > 0 ? ", " : "").append(columns[i].toSql());
        }
        return sb.append(")").toString();
    }

    public String dropSql() {
        return "DROP TABLE IF EXISTS " + name;
    }
}
