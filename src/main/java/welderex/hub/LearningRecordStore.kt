/*
 * Stores the current user's learning records and daily check-ins in table_learning_record_info,
 * and turns them into and out of a flat JSON map for sync. Each row carries a state:
 * addLearningRecord and addCheckInRecord write 2, the delete helpers write 3 so a row stays as a
 * tombstone, and rows written by import or restore hold 0. Readers hide state 3, and export sends
 * every row whose state is not 0. Import writes received rows with state 0, drops local tombstones
 * and resets all other states to 0 in one transaction. When LearningRecordSync is enabled, export
 * and import are handed to it instead.
 */
package welderex.hub

import android.database.Cursor
import android.util.Base64
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppDBApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.db.pojo.AppLearningRecordInfo
import com.welderex.log.api.WelderexLogApi
import org.json.JSONException
import org.json.JSONObject
import org.sqlite.database.sqlite.SQLiteDatabase

class LearningRecordStore {

    companion object LearningRecordDao {
        private val TAG by lazy { LearningRecordStore::class.java.simpleName }

        /** 历史 key 字段顺序：type、gid、zeroTime、uwid、status */
        private val keyFields = listOf("type", "gid", "zeroTime", "uwid", "status")

        /**
         * Applies only when WelderexAppEnvApi.atypeId, as a string, equals one of the three listed
         * ids. It switches export and import to carry the content column Base64-encoded.
         */
        private fun isSpecialAtype(): Boolean =
            WelderexAppEnvApi.atypeId.toString().let { it == "9201" || it == "11217" || it == "7200" }

        /** 根据 [keyFields] 定义的字段顺序构建同步数据的 key */
        private fun joinKey(
            type: String?, gid: String?, zeroTime: String?, uwid: String?, status: String?,
        ): String {
            // A null part becomes an empty segment through decodeKeyPart. For example, type "1",
            // gid "a_b", zeroTime "1700000000", uwid "u1" and status "0" give
            // "1_a#b_1700000000_u1_0". The "_" inside the gid turns into "#" so that
            // applyHistorySyncData can split on "_" and still get five segments.
            val parts = listOf(type, gid, zeroTime, uwid, status)
            // Throws IllegalArgumentException if this list and keyFields differ in length. That
            // keeps the export key layout and the five-way split in applyHistorySyncData in step.
            require(parts.size == keyFields.size)
            return parts.joinToString("_") { decodeKeyPart(it) }
        }

        /**
         * Collects the days that have check-ins: rows of type "2" for the given uid whose state is
         * not "3". A missing database, an empty result or a query error all yield an empty set.
         */
        private fun queryZeroTimes(uid: String): MutableSet<Long> {
            val zeroTimes = mutableSetOf<Long>()
            var cursor: Cursor? = null
            try {
                cursor = DatabaseProvider.getDb(false)?.rawQuery(
                    "select zero_time from table_learning_record_info where uid=? and type=? and state!=?;",
                    arrayOf(uid, "2", "3"),
                )
                if (WelderexAppDBApi.isCursorNotEmpty(cursor)) {
                    cursor!!.moveToFirst()
                    while (!cursor.isAfterLast) {
                        // Each stored value is passed through zeroTimeOf again, so it compares on
                        // the same scale as the values callers compute from timestamps. Because
                        // the result is a set, two rows on the same value count once.
                        zeroTimes.add(zeroTimeOf(cursor.getLong(0)))
                        cursor.moveToNext()
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                WelderexAppDBApi.closeCursor(cursor)
            }
            return zeroTimes
        }

        /**
         * Takes a timestamp in seconds, not milliseconds. It returns true when any live type-"2"
         * row of the logged-in user has the same zeroTimeOf value.
         */
        fun hasCheckInAt(epochSeconds: Long): Boolean {
            val targetZt = zeroTimeOf(epochSeconds)
            val uid = WelderexAppAccountApi.currentLoginUserUid
            val zeroTimes = queryZeroTimes(uid)
            return zeroTimes.contains(targetZt)
        }

        fun hasCheckInToday(): Boolean {
            // servertime is divided by 1000 because hasCheckInAt expects seconds.
            val ts = WelderexAppEnvApi.servertime / 1000L
            return hasCheckInAt(ts)
        }

        /**
         * Both bounds must be non-null for filtering; if either is null, every distinct check-in
         * day is counted.
         */
        fun countCheckInsInRange(startTs: Long? = null, endTs: Long? = null): Int {
            val uid = WelderexAppAccountApi.currentLoginUserUid
            val zeroTimes = queryZeroTimes(uid)
            if (startTs != null && endTs != null) {
                val startZt = zeroTimeOf(startTs)
                val endZt = zeroTimeOf(endTs)
                // The range is inclusive at both ends after each bound goes through zeroTimeOf.
                // For example, with stored values {100, 200, 300} and bounds mapping to 100 and
                // 200, the count is 2.
                return zeroTimes.count { it in startZt..endZt }
            }
            return zeroTimes.size
        }

        /**
         * Writes a check-in for the day of logTime (seconds) with state 0. Export skips state-0
         * rows, so this row is not sent back out. It returns true if the day already has a
         * check-in or the insert ran, and false when there is no database or an exception is
         * thrown.
         */
        @Synchronized
        fun restoreCheckInRecord(nid: String, logTime: Long): Boolean {
            val uid = WelderexAppAccountApi.currentLoginUserUid
            val zeroTime = zeroTimeOf(logTime)
            WelderexLogApi.dLog("[bdc] restoreLocalLearningCheckInRecord() zeroTime=$zeroTime")
            return try {
                // An existing check-in for that day counts as success, and no second row is
                // written.
                if (queryZeroTimes(uid).contains(zeroTime)) return true
                val db = DatabaseProvider.getDb(true)
                if (db != null) {
                    // The gid column receives the zeroTime value, uwid is 0 and the nid goes into
                    // content. The status column is not in the column list.
                    db.execSQL(
                        "replace into table_learning_record_info" +
                            "(uid,gid,type,zero_time,uwid,content,state,modify_time) " +
                            "VALUES(?,?,?,?,?,?,?,?);",
                        arrayOf(
                            uid, zeroTime, "2", zeroTime, 0,
                            nid, 0,
                            WelderexAppEnvApi.getTs(),
                        ),
                    )
                    return true
                }
                false
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                false
            }
        }

        /**
         * Records today's check-in, taking the day from server time, with state 2 so the next
         * export includes it. Nothing is returned; a day that already has a check-in is logged and
         * skipped.
         */
        @Synchronized
        fun addCheckInRecord(nid: String) {
            WelderexLogApi.dLog("[bdc] addLearningCheckInRecord() nid=$nid")
            try {
                val uid = WelderexAppAccountApi.currentLoginUserUid
                val zeroTime = zeroTimeOf(WelderexAppEnvApi.servertime / 1000L)
                if (queryZeroTimes(uid).contains(zeroTime)) {
                    WelderexLogApi.dLog("[bdc] addLearningCheckInRecord() skipped: nid=$nid, zeroTime=$zeroTime, reason=existing")
                    return
                }
                val db = DatabaseProvider.getDb(true)
                if (db != null) {
                    // "replace into" overwrites any row that the table's constraints treat as the
                    // same one, instead of failing on a conflict.
                    db.execSQL(
                        "replace into table_learning_record_info" +
                            "(uid,gid,type,zero_time,uwid,content,state,modify_time) " +
                            "VALUES(?,?,?,?,?,?,?,?);",
                        arrayOf(
                            uid, zeroTime, "2", zeroTime, 0,
                            nid, 2,
                            WelderexAppEnvApi.getTs(),
                        ),
                    )
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * 增加一条学习记录
         */
        @Synchronized
        fun addLearningRecord(
            gid: String, type: String, uwid: String,
            status: String? = "0",
            content: String? = "0",
            modifyTime: String = WelderexAppEnvApi.getTs(),
        ) {
            // The row is keyed by the day from WelderexAppEnvApi.getZeroTime(), in seconds,
            // together with uid, gid, type, uwid and status. It is written with state 2 so export
            // picks it up, and it overwrites a conflicting row through "replace into". Errors are
            // only logged.
            WelderexLogApi.dLog("[bdc] addLearningRecord() gid=$gid type=$type uwid=$uwid")
            try {
                val zeroTime = WelderexAppEnvApi.getZeroTime() / 1000L
                val db = DatabaseProvider.getDb(true)
                if (db != null) {
                    db.execSQL(
                        "replace into table_learning_record_info" +
                            "(uid,gid,type,zero_time,uwid,status,content,state,modify_time) " +
                            "VALUES(?,?,?,?,?,?,?,?,?);",
                        arrayOf(
                            WelderexAppAccountApi.currentLoginUserUid, gid, type,
                            zeroTime, uwid, status, content, 2,
                            modifyTime,
                        ),
                    )
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * Deletes the matching row for the current getZeroTime() day, or turns it into a
         * tombstone, depending on its current state.
         */
        @Synchronized
        fun removeLearningRecord(
            gid: String, type: String, uwid: String, status: String? = "0",
        ) {
            try {
                val db = DatabaseProvider.getDb(true)
                val uid = WelderexAppAccountApi.currentLoginUserUid
                val zeroTime = WelderexAppEnvApi.getZeroTime() / 1000L
                val cursor = db?.rawQuery(
                    "select state from table_learning_record_info " +
                        "where uid=? and gid=? and type=? and zero_time=? and uwid=? and status=?;",
                    arrayOf(uid, gid, type, zeroTime.toString(), uwid, status ?: "0"),
                )
                // -1 marks "no matching row". Only the first row's state is read.
                var state = -1
                if (WelderexAppDBApi.isCursorNotEmpty(cursor)) {
                    cursor!!.moveToFirst()
                    state = cursor.getInt(0)
                }
                WelderexAppDBApi.closeCursor(cursor)
                // A missing row, or a row with state 1, is removed outright. Any other state
                // becomes 3 with a fresh modify_time, so export still sends the key with empty
                // content and the deletion reaches the other side.
                if (state < 0 || state == 1) {
                    db?.execSQL(
                        "delete from table_learning_record_info " +
                            "where uid=? and gid=? and type=? and zero_time=? and uwid=? and status=?;",
                        arrayOf(uid, gid, type, zeroTime.toString(), uwid, status ?: "0"),
                    )
                } else {
                    db?.execSQL(
                        "update table_learning_record_info " +
                            "set modify_time=?,state=? " +
                            "where uid=? and gid=? and type=? and zero_time=? and uwid=? and status=?;",
                        arrayOf(
                            WelderexAppEnvApi.getTs(), 3,
                            uid, gid, type, zeroTime.toString(), uwid, status ?: "0",
                        ),
                    )
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * Tombstones several uwids at once for one gid, type and status, across every zero_time. A
         * null or empty list returns before the database is touched.
         */
        @Synchronized
        fun markUwidsDeleted(
            gid: String, type: String, uwids: List<String>?, status: String? = "0",
        ) {
            if (uwids.isNullOrEmpty()) return
            try {
                val db = DatabaseProvider.getDb(true)
                val uid = WelderexAppAccountApi.currentLoginUserUid
                val sql = "update table_learning_record_info " +
                    "set modify_time=?,state=? " +
                    "where uid=? and gid=? and type=? and status=? " +
                    "and uwid in ${DatabaseProvider.buildInClause(uwids)};"
                // The uwids are inside the SQL text produced by DatabaseProvider.buildInClause, so
                // only the six leading values are passed as bind arguments.
                db?.execSQL(
                    sql,
                    arrayOf(WelderexAppEnvApi.getTs(), 3, uid, gid, type, status ?: "0"),
                )
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * Marks every row of this gid and type as deleted (state 3), whatever its zero_time, uwid
         * or status.
         */
        @Synchronized
        fun markTypeGidDeleted(type: String, gid: String) {
            try {
                val db = DatabaseProvider.getDb(true)
                val uid = WelderexAppAccountApi.currentLoginUserUid
                db?.execSQL(
                    "update table_learning_record_info " +
                        "set modify_time=?, state=? " +
                        "where uid=? and gid=? and type=?;",
                    arrayOf(WelderexAppEnvApi.getTs(), 3, uid, gid, type),
                )
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * Marks every row of the type as deleted for the current user, across all gids.
         */
        @Synchronized
        fun markTypeDeleted(type: String) {
            try {
                val db = DatabaseProvider.getDb(true)
                val uid = WelderexAppAccountApi.currentLoginUserUid
                db?.execSQL(
                    "update table_learning_record_info set modify_time=?,state=? " +
                        "where uid=? and type=?;",
                    arrayOf(WelderexAppEnvApi.getTs(), 3, uid, type),
                )
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * Matches on every key field except zero_time, so a row from any day can be returned. Only
         * the first row is read.
         */
        fun getLearningRecord(
            gid: String, type: String, uwid: String, status: String? = "0",
        ): AppLearningRecordInfo? {
            // Stays null when nothing matches or the query throws. uid and state are not copied
            // into the result.
            var record: AppLearningRecordInfo? = null
            var cursor: Cursor? = null
            try {
                cursor = DatabaseProvider.getDb(false)?.rawQuery(
                    "select * from table_learning_record_info " +
                        "where uid=? and gid=? and type=? and uwid=? and status=? and state!=?;",
                    arrayOf(WelderexAppAccountApi.currentLoginUserUid, gid, type, uwid, status ?: "0", "3"),
                )
                WelderexAppDBApi.safeQuery(cursor) { c ->
                    c.moveToFirst()
                    record = AppLearningRecordInfo().apply {
                        this.gid = CursorReader.cString(c, "gid")
                        this.type = CursorReader.cString(c, "type")
                        this.zeroTime = CursorReader.cLong(c, "zero_time")
                        this.uwid = CursorReader.cString(c, "uwid")
                        this.status = CursorReader.cString(c, "status")
                        this.content = CursorReader.cString(c, "content")
                        this.modifyTime = CursorReader.cLong(c, "modify_time")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                WelderexAppDBApi.closeCursor(cursor)
            }
            return record
        }

        /**
         * When onlyToday is true, the match is limited to the current getZeroTime() day in
         * seconds. When it is null or false, any day counts. Tombstoned rows never match.
         */
        fun hasLearningRecord(
            gid: String, type: String, uwid: String, onlyToday: Boolean? = null,
        ): Boolean {
            var cursor: Cursor? = null
            try {
                val db = DatabaseProvider.getDb(false)
                cursor = if (onlyToday == true) {
                    db?.rawQuery(
                        "select * from table_learning_record_info " +
                            "where uid=? and gid=? and type=? and uwid=? and zero_time=? and state!=?;",
                        arrayOf(
                            WelderexAppAccountApi.currentLoginUserUid, gid, type, uwid,
                            (WelderexAppEnvApi.getZeroTime() / 1000L).toString(),
                            "3",
                        ),
                    )
                } else {
                    db?.rawQuery(
                        "select * from table_learning_record_info " +
                            "where uid=? and gid=? and type=? and uwid=? and state!=?;",
                        arrayOf(
                            WelderexAppAccountApi.currentLoginUserUid, gid, type, uwid,
                            "3",
                        ),
                    )
                }
                if (WelderexAppDBApi.isCursorNotEmpty(cursor)) {
                    cursor!!.moveToFirst()
                    // Returning from inside try still runs the finally block, so the cursor is
                    // closed on this path as well.
                    return true
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                WelderexAppDBApi.closeCursor(cursor)
            }
            return false
        }

        /**
         * Rows come newest first by modify_time. The result is null, not an empty list, when no
         * row was read, because the list is only created on the first row.
         */
        fun getLearningRecords(
            gid: String, type: String,
        ): List<AppLearningRecordInfo>? {
            var list: MutableList<AppLearningRecordInfo>? = null
            var cursor: Cursor? = null
            try {
                cursor = DatabaseProvider.getDb(false)?.rawQuery(
                    "select * from table_learning_record_info " +
                        "where uid=? and gid=? and type=? and state!=? " +
                        "order by modify_time desc;",
                    arrayOf(WelderexAppAccountApi.currentLoginUserUid, gid, type, "3"),
                )
                WelderexAppDBApi.safeQuery(cursor) { c ->
                    c.moveToFirst()
                    while (!c.isAfterLast) {
                        if (list == null) list = arrayListOf()
                        list!!.add(AppLearningRecordInfo().apply {
                            this.gid = CursorReader.cString(c, "gid")
                            this.type = CursorReader.cString(c, "type")
                            this.zeroTime = CursorReader.cLong(c, "zero_time")
                            this.uwid = CursorReader.cString(c, "uwid")
                            this.status = CursorReader.cString(c, "status")
                            this.content = CursorReader.cString(c, "content")
                            this.modifyTime = CursorReader.cLong(c, "modify_time")
                        })
                        c.moveToNext()
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                WelderexAppDBApi.closeCursor(cursor)
            }
            return list
        }

        /**
         * Groups the live uwids of one type by gid. For example, rows (g1,u1), (g1,u2) and (g2,u3)
         * give {"g1": ["u1","u2"], "g2": ["u3"]}.
         */
        fun getUwidsByGid(type: String): MutableMap<String, List<String>> {
            val map = mutableMapOf<String, List<String>>()
            var cursor: Cursor? = null
            try {
                cursor = DatabaseProvider.getDb(false)?.rawQuery(
                    "select gid, GROUP_CONCAT(uwid) AS uwid_list " +
                        "from table_learning_record_info " +
                        "where uid=? and type=? and state!=? GROUP BY gid;",
                    arrayOf(WelderexAppAccountApi.currentLoginUserUid, type, "3"),
                )
                WelderexAppDBApi.safeQuery(cursor) { c ->
                    c.moveToFirst()
                    while (!c.isAfterLast) {
                        val gid = CursorReader.cString(c, "gid")
                        val uwids = CursorReader.cString(c, "uwid_list") ?: ""
                        // GROUP_CONCAT joins values with "," by default in SQLite, which is why
                        // the list is split on ",". A null or empty concatenation becomes an empty
                        // list.
                        map[gid!!] = if (uwids.isNotEmpty()) uwids.split(",") else emptyList()
                        c.moveToNext()
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                WelderexAppDBApi.closeCursor(cursor)
            }
            return map
        }

        /**
         * Produces the sync payload: one entry per exported row mapping the joinKey result to
         * "modifyTime|content", plus a "_ver" entry. When LearningRecordSync is enabled, its batch
         * data is returned and the table is not read.
         */
        @Throws(JSONException::class)
        fun exportSyncData(uid: String, dataTag: String): JSONObject {
            val batchDao = LearningRecordSync
            if (batchDao.isEnabled()) {
                return batchDao.loadBatch(uid, dataTag).data
            }
            val obj = JSONObject()
            var cursor: Cursor? = null
            try {
                val db = DatabaseProvider.getDb(false)
                val nowTs = WelderexAppEnvApi.getTs()
                val special = isSpecialAtype()
                // state!=0 exports only rows not yet matched with synced data, tombstones
                // included. Type "4" is never exported.
                cursor = db?.rawQuery(
                    "select * from table_learning_record_info where uid=? and state!=? and type!=?;",
                    arrayOf(uid, "0", "4"),
                )
                WelderexAppDBApi.safeQuery(cursor) { c ->
                    c.moveToFirst()
                    while (!c.isAfterLast) {
                        val gid = CursorReader.cString(c, "gid")
                        val type = CursorReader.cString(c, "type")
                        val zeroTime = CursorReader.cString(c, "zero_time")
                        val uwid = CursorReader.cString(c, "uwid")
                        val status = CursorReader.cString(c, "status")
                        var content = CursorReader.cString(c, "content") ?: "0"
                        if (special) {
                            content = runCatching {
                                // For the special atype ids, content is sent as UTF-8 Base64
                                // without line breaks; "ok" becomes "b2s=". If encoding throws,
                                // the plain content is kept.
                                Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                            }.getOrDefault(content)
                        }
                        val state = CursorReader.cInt(c, "state")
                        val modifyTime = CursorReader.cLong(c, "modify_time")
                        val key = joinKey(type, gid, zeroTime, uwid, status)
                        // For example, modify_time 1700000123 with content "0" gives
                        // "1700000123|0". A tombstone gives "1700000123|", and
                        // applyHistorySyncData reads that trailing "|" as a deletion.
                        val value = StringBuilder("$modifyTime|")
                        // 已删除的记录只同步修改时间，内容留空
                        if (state == 3) {
                            content = ""
                        }
                        value.append(content)
                        obj.put(key, value.toString())
                        c.moveToNext()
                    }
                }
                val localVer = DataVersionStore.getVersion(uid, dataTag)
                // A stored version that is empty or already contains "|" goes out unchanged.
                // Otherwise the current timestamp is put in front, so "v5" becomes "<nowTs>|v5".
                obj.put("_ver",
                    if (localVer.isNullOrEmpty() || localVer.contains("|")) localVer
                    else "$nowTs|$localVer")
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                WelderexAppDBApi.closeCursor(cursor)
            }
            return obj
        }

        /**
         * Merges a received payload into the table in one transaction, or hands it to
         * LearningRecordSync when that is enabled. Received rows are written with state 0, and
         * afterwards every local change is settled.
         */
        @Synchronized
        fun applyHistorySyncData(uid: String, sdata: JSONObject, dataTag: String) {
            val batchDao = LearningRecordSync
            if (batchDao.isEnabled()) {
                batchDao.putData(uid, dataTag, sdata)
                return
            }
            var db: SQLiteDatabase? = null
            try {
                val special = isSpecialAtype()
                db = DatabaseProvider.getDb(true)
                db?.beginTransaction()
                for (key in sdata.keys()) {
                    val modifyTimeAndContent = sdata.getString(key)
                    // Entries with an empty key or an empty value are skipped before any parsing.
                    if (key.isEmpty() || modifyTimeAndContent.isNullOrEmpty()) continue
                    if (key == "_ver") {
                        // Keeps the text after the first "|", so "123|v5" stores "v5". A value
                        // without "|" is stored whole, because indexOf returns -1 and substring
                        // starts at 0.
                        DataVersionStore.setVersion(uid, dataTag, modifyTimeAndContent.substring(modifyTimeAndContent.indexOf("|") + 1))
                        continue
                    }
                    var gid: String?
                    var type: String?
                    var zeroTime: String?
                    var uwid: String?
                    var status: String?
                    val parts = key.split("_")
                    // A key must split into exactly five segments. "#" inside a segment is turned
                    // back into "_", so "1_a#b_1700000000_u1_0" restores gid "a_b".
                    if (parts.size == keyFields.size) {
                        type = encodeKeyPart(parts[0])
                        gid = encodeKeyPart(parts[1])
                        zeroTime = encodeKeyPart(parts[2])
                        uwid = encodeKeyPart(parts[3])
                        status = encodeKeyPart(parts[4])
                    } else {
                        WelderexLogApi.wLog("$TAG->handlerHistorySyncData() 跳过无法解析的 key（${parts.size} 段，期望 ${keyFields.size} 段 $keyFields）: $key")
                        gid = null; type = null; zeroTime = null; uwid = null; status = null
                    }
                    // An empty status is allowed through, while the other four fields must be
                    // non-empty. Type "4" is skipped, which mirrors its exclusion from export.
                    if (gid.isNullOrEmpty() || type.isNullOrEmpty() || zeroTime.isNullOrEmpty() || uwid.isNullOrEmpty() || type == "4") continue

                    // 内容为空（以 "|" 结尾）表示该记录已被删除
                    if (modifyTimeAndContent.endsWith("|")) {
                        db?.execSQL(
                            "delete from table_learning_record_info " +
                                "where uid=? and gid=? and type=? and zero_time=? and uwid=? and status=?;",
                            arrayOf(uid, gid, type, zeroTime, uwid, status),
                        )
                        continue
                    }
                    // The modify time is the text before the first "|", and the content is
                    // everything after it, so any later "|" stays part of the content.
                    val modifyTime = modifyTimeAndContent.take(modifyTimeAndContent.indexOf("|"))
                    var content = modifyTimeAndContent.substring(modifyTimeAndContent.indexOf("|") + 1)
                    if (special) {
                        // For the special atype ids, the content is Base64-decoded back to UTF-8
                        // text. If decoding throws, the received text is kept as it is.
                        content = runCatching {
                            String(Base64.decode(content, Base64.NO_WRAP), Charsets.UTF_8)
                        }.getOrDefault(content)
                    }
                    db?.execSQL(
                        "replace into table_learning_record_info " +
                            "(uid,gid,type,zero_time,uwid,status,content,state,modify_time) " +
                            "values (?,?,?,?,?,?,?,?,?);",
                        arrayOf(uid, gid, type, zeroTime, uwid, status, content, 0, modifyTime),
                    )
                }
                // Runs after the loop: local tombstones not replaced by received data are removed
                // for good.
                db?.execSQL(
                    "delete from table_learning_record_info where uid=? and state=?;",
                    arrayOf(uid, 3),
                )
                // Every remaining pending row, with states 1, 2 or any other non-zero value, is
                // set to 0. After a merge the next export therefore sends only newer changes.
                db?.execSQL(
                    "update table_learning_record_info set state=? where uid=? and state!=?;",
                    arrayOf(0, uid, 0),
                )
                // This is reached only when every statement above ran without throwing. The
                // finally block hands the transaction to WelderexAppDBApi.commitTransaction on
                // both paths.
                db?.setTransactionSuccessful()
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                WelderexAppDBApi.commitTransaction(db)
            }
        }

        /**
         * Seconds go in and seconds come out. The timestamp is scaled to milliseconds for
         * getZeroTime, and its result is scaled back, so it matches the zero_time values the
         * writers store.
         */
        private fun zeroTimeOf(epochSeconds: Long): Long =
            WelderexAppEnvApi.getZeroTime(epochSeconds * 1000L) / 1000L

        /** 将 key 片段中的 "#" 还原为 "_" */
        private fun encodeKeyPart(part: String): String = part.replace("#", "_")

        /** 将 key 片段中的 "_" 替换为 "#"，避免与分隔符冲突 */
        private fun decodeKeyPart(part: String?): String = (part ?: "").replace("_", "#")
    }
}
