package com.welderex.framework.repo.lexicon.dao

import android.database.sqlite.SQLiteDatabase
import java.io.Closeable

/**
 * An installed data base file (hdb), opened read-only.
 */
class DaoAppLocalHdb(val path: String) : Closeable {

    val database: SQLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

    override fun close() {
        database.close()
    }
}
