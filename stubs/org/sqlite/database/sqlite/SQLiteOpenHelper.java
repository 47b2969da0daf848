// Stands in for org.sqlite.database.sqlite.SQLiteOpenHelper (SQLite Android Bindings from sqlite.org),
// which is not served here. The platform android.database.sqlite.SQLiteOpenHelper does the opening,
// creating and upgrading; its databases are handed out wrapped in this package's SQLiteDatabase.
package org.sqlite.database.sqlite;

import android.content.Context;

import org.sqlite.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    /**
     * The factory is not used. A non-null errorHandler replaces the platform default, which would
     * delete the corrupt files itself.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version, final DatabaseErrorHandler errorHandler) {
        android.database.DatabaseErrorHandler platformHandler = null;
        if (errorHandler != null) {
            platformHandler = db -> errorHandler.onCorruption(wrap(db));
        }
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version, platformHandler) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    public SQLiteDatabase getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        return wrap(helper.getReadableDatabase());
    }

    public void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * One wrapper per platform connection, so every caller sees the same object until the helper
     * reopens the database.
     */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.platformDatabase() != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }
}
