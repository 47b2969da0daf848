package welderex.hub

import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.io.File
import org.sqlite.database.sqlite.SQLiteDatabase

/**
 * Hands out the hub database of the application. The connection is shared by every caller and
 * stays open until the application closes.
 */
class DatabaseAccessor {

    fun database(writable: Boolean): SQLiteDatabase? =
        AppBaseApplication.application.getDatabase(writable)

    /**
     * Ends a transaction left open on the shared connection. The connection itself is not closed,
     * because other callers use the same one.
     */
    fun closeDatabase(db: SQLiteDatabase?) {
        try {
            if (db != null && db.inTransaction()) {
                db.endTransaction()
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
    }

    companion object {
        private val tag by lazy { DatabaseAccessor::class.java.simpleName }

        /**
         * Create, upgrade and corruption callbacks of the hub database.
         */
        interface Listener {
            fun onDatabaseCreate(db: SQLiteDatabase?)

            fun onDatabaseUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int)

            // Only the application itself is told of corruption, so other listeners need not
            // handle it.
            fun onCorruption(db: SQLiteDatabase?) {}
        }

        fun tableExists(db: SQLiteDatabase, table: String): Boolean {
            return try {
                db.rawQuery(
                    "select count(*) from sqlite_master where type='table' and name=?;",
                    arrayOf(table)
                ).use { cursor ->
                    cursor.moveToFirst() && cursor.getInt(0) > 0
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
                false
            }
        }

        /**
         * A null db does nothing. A failing statement is logged and the next one still runs.
         */
        fun execSql(db: SQLiteDatabase?, sql: String) {
            try {
                db?.execSQL(sql)
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e, "execSql() sql=$sql")
            }
        }

        fun createTableWithIndex(db: SQLiteDatabase?, createSql: String, indexSql: String) {
            execSql(db, createSql)
            execSql(db, indexSql)
        }

        /**
         * Looks only at the file, so it never opens or creates the database.
         */
        fun hubDatabaseExists(): Boolean =
            File("${WelderexAppFileApi.getFileStoragePath("database/")}welderex_hub.db").exists()
    }
}
