/*
 * Keeps type '8' learning records in table_learning_record_info, keyed by uid, book (gid) and
 * chapter (uwid). Each public method is synchronized on the object and runs in one transaction.
 * Each method first reads the matching rows, then writes only if every row it checked passes. It
 * returns false, with nothing written, when a checked row has a nonzero state, an unreadable
 * modify time, or a time too late for the given one.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppSyncTimeApi

object LearningRecordStore2 {
    @Synchronized
    fun upsertLearningRecord(uid: String, bookId: String, chapterId: String, timeSeconds: Long): Boolean {
        // Epoch seconds from 2000-01-01 up to 2100-01-01
        require(timeSeconds in 946684800..4102444800)
        val database = requireNotNull(DatabaseProvider.openDatabase(true))
        database.beginTransaction()
        try {
            var zeroTime: Long? = null
            database.rawQuery(
                "select zero_time,modify_time,state from table_learning_record_info where uid=? and gid=? and type='8' and uwid=? order by modify_time desc",
                arrayOf(uid, bookId, chapterId)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val oldModifySeconds = WelderexAppSyncTimeApi.normalizeSecondsOrNull(cursor.getLong(1))
                    // Only the newest row is checked, and an equal time is rejected, so
                    // modify_time only moves forward: stored 1700000000 with timeSeconds
                    // 1700000000 returns false.
                    if (oldModifySeconds == null || cursor.getInt(2) != 0 || oldModifySeconds >= timeSeconds) return false
                    zeroTime = cursor.getLong(0)
                }
            }
            if (zeroTime != null) {
                // Matching on zero_time and state=0 again limits the update to the row that was
                // checked.
                database.execSQL(
                    "update table_learning_record_info set modify_time=? where uid=? and gid=? and type='8' and uwid=? and zero_time=? and state=0",
                    arrayOf(timeSeconds, uid, bookId, chapterId, zeroTime)
                )
            } else {
                database.execSQL(
                    "insert into table_learning_record_info(uid,gid,type,zero_time,uwid,status,content,state,modify_time) values(?,?,'8',?,?,'0','0',0,?)",
                    arrayOf(uid, bookId, WelderexAppSyncTimeApi.learningDaySeconds(), chapterId, timeSeconds)
                )
            }
            // Early returns skip this call, so endTransaction rolls the transaction back.
            database.setTransactionSuccessful()
            return true
        } finally { database.endTransaction() }
    }

    @Synchronized
    fun deleteLearningRecords(uid: String, bookId: String, chapterId: String, timeSeconds: Long): Boolean {
        // Epoch seconds from 2000-01-01 up to 2100-01-01
        require(timeSeconds in 946684800..4102444800)
        val database = requireNotNull(DatabaseProvider.openDatabase(true))
        database.beginTransaction()
        try {
            // Keys are gathered first so the cursor is closed before any delete runs.
            val keys = ArrayList<Pair<Long, Long>>()
            database.rawQuery(
                "select rowid,modify_time,state from table_learning_record_info where uid=? and gid=? and type='8' and uwid=?",
                arrayOf(uid, bookId, chapterId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val modifyTime = cursor.getLong(1)
                    val oldModifySeconds = WelderexAppSyncTimeApi.normalizeSecondsOrNull(modifyTime)
                    // One failing row aborts the whole delete. Unlike upsert, a stored time equal
                    // to timeSeconds is allowed.
                    if (oldModifySeconds == null || oldModifySeconds > timeSeconds || cursor.getInt(2) != 0) return false
                    // The raw modify_time is kept, not the normalized value, so the delete matches
                    // the value exactly as stored.
                    keys.add(cursor.getLong(0) to modifyTime)
                }
            }
            keys.forEach { (rowid, modifyTime) ->
                database.execSQL(
                    "delete from table_learning_record_info where uid=? and rowid=? and modify_time=? and state=0",
                    arrayOf(uid, rowid, modifyTime)
                )
            }
            database.setTransactionSuccessful()
            return true
        } finally { database.endTransaction() }
    }
}
