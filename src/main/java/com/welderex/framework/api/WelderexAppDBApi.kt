package com.welderex.framework.api

import android.database.Cursor
import com.welderex.log.api.WelderexLogApi
import org.sqlite.database.sqlite.SQLiteDatabase

/**
 * Cursor and transaction helpers for the framework database.
 */
class WelderexAppDBApi {
    companion object {
        private const val TAG = "WelderexAppDBApi"

        fun isCursorNotEmpty(cursor: Cursor?): Boolean {
            return cursor != null && !cursor.isClosed && cursor.count > 0
        }

        fun closeCursor(cursor: Cursor?) {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }

        /**
         * Runs block only when the cursor has rows, and closes the cursor afterwards in every case
         * (an exception from block still propagates to the caller).
         */
        fun safeQuery(cursor: Cursor?, block: (Cursor) -> Unit) {
            try {
                if (isCursorNotEmpty(cursor)) {
                    block(cursor!!)
                }
            } finally {
                closeCursor(cursor)
            }
        }

        /**
         * Ends the transaction begun on db: it is committed when setTransactionSuccessful was
         * called, otherwise rolled back.
         */
        fun commitTransaction(db: SQLiteDatabase?) {
            try {
                db?.endTransaction()
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }
    }
}
