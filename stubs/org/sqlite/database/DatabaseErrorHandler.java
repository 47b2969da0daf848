// Stands in for org.sqlite.database.DatabaseErrorHandler (SQLite Android Bindings from sqlite.org),
// which is not served here: the callback told when a database is found to be corrupt.
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

public interface DatabaseErrorHandler {
    /**
     * Called with the database in which corruption was detected.
     */
    void onCorruption(SQLiteDatabase dbObj);
}
