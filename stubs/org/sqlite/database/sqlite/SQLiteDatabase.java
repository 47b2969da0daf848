// Stands in for org.sqlite.database.sqlite.SQLiteDatabase (SQLite Android Bindings from sqlite.org),
// which is not served here. It wraps the platform android.database.sqlite.SQLiteDatabase and hands
// each call on to it; only the members the app calls are present.
package org.sqlite.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase {

    /**
     * Only passed as null by the app; the platform default cursor is always used.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    android.database.sqlite.SQLiteDatabase platformDatabase() {
        return database;
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public String getPath() {
        return database.getPath();
    }
}
