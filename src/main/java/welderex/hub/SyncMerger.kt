/*
 * Builds upload batches of pending study-duration rows from the local table, then merges the
 * server's reply back into that table. buildBatch takes a snapshot of all rows for one user. It
 * turns each single, valid pending row into a "seconds|marker" entry, adds a version entry under
 * the empty key, and keeps the snapshot in the Batch. mergeRemote must get that same Batch
 * together with the reply. It checks the reply, uses canMerge to confirm that every uploaded entry
 * was answered, and in one transaction applies the remote values, confirms the pending rows and
 * stores the new version. Any rejected content is saved verbatim through preserveRaw, and the
 * error is rethrown.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppStringApi
import com.welderex.framework.api.WelderexAppSyncTimeApi
import org.json.JSONObject

/**
 * 学习时长的串行合并器。
 *
 * 任何非法或无法证明能处理的返回都原样保存，并保留当前 pending 和旧同步版本。
 */
object SyncMerger {

    /** 本地学习时长记录行。 */
    data class Row(
        val day: Long,
        val type: Int,
        val duration: Long,
        val time: Long,
        val state: Int,
        val rowId: Long = -1L,
    ) {
        /**
         * Identity of a record, for example day 1700000000 and type 2 give "1700000000_2".
         * mergeRemote splits reply keys on '_' to get back these two parts.
         */
        val key get() = "${day}_$type"
    }

    /** 一次上传的本地记录快照及其上传数据。 */
    data class Batch(
        val uid: String,
        val tag: String,
        val rows: List<Row>,
        val data: JSONObject,
    )

    /**
     * 读取本地记录并构造上传批次。
     * 同一记录身份出现多行时原样保存，不参与上传。
     */
    fun buildBatch(uid: String, tag: String): Batch {
        /**
         * The nullable database is required to be non-null, so a failed open throws before any row
         * is read.
         */
        val db = requireNotNull(DatabaseProvider.openDatabase(false))
        val rows = ArrayList<Row>()
        db.rawQuery(
            "select zero_time,type,duration,modify_time,state,rowid from $TABLE_NAME where uid=?",
            arrayOf(uid),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(
                    Row(
                        day = cursor.getLong(0),
                        type = cursor.getInt(1),
                        duration = cursor.getLong(2),
                        time = cursor.getLong(3),
                        state = cursor.getInt(4),
                        rowId = cursor.getLong(5),
                    ),
                )
            }
        }

        val data = JSONObject()
        /**
         * Rows are grouped by day and type. A key with two or more rows is saved verbatim for
         * later checking and is left out of the upload.
         */
        rows.groupBy { it.key }.forEach { (key, values) ->
            if (values.size > 1) {
                val duplicate = JSONObject()
                    .put("direction", "upload")
                    .put("duplicate_key", key)
                    .put("original_rows", values.toString())
                    .toString()
                preserveRaw(uid, tag, duplicate)
                return@forEach
            }

            val row = values.last()
            val modifyTime = WelderexAppSyncTimeApi.normalizeSecondsOrNull(row.time) ?: ""
            // Only non-zero states are uploaded, and state 0 is what mergeRemote writes after a
            // merge. The row also needs a normalizable time, a non-negative duration and a day
            // inside the same range that mergeRemote enforces.
            if (row.state != 0 && modifyTime != "" && row.duration >= 0L && row.day in 946_684_800L..4_102_444_800L) {
                // Milliseconds are truncated to whole seconds, for example 125500 becomes 125.
                val seconds = row.duration / 1000L
                // State 3 is sent with an empty marker, such as "125|". canMerge and mergeRemote
                // treat a trailing '|' as a deletion.
                val marker = if (row.state == 3) "" else modifyTime
                data.put(key, "$seconds|${marker}")
            }
        }

        var version = ""
        var versionObj: Any = ""
        DataVersionStore.getVersion(uid, tag)?.let {
            version = it
            versionObj = it
        }
        /**
         * A missing or empty stored version falls back to "0".
         */
        if (version.isEmpty()) {
            version = "0"
            versionObj = version
        }
        /**
         * A stored version that already contains '|' is sent unchanged. Otherwise the current
         * protocol time is put in front of it, for example "1700000000|0".
         */
        data.put("", if (version.contains('|')) versionObj else "${WelderexAppSyncTimeApi.protocolNowSeconds()}|$version")
        /**
         * The row snapshot is kept so that mergeRemote can tell whether local rows changed after
         * the upload.
         */
        return Batch(uid, tag, rows, data)
    }

    /** 检查服务端返回是否确认了批次中每一项上传数据。 */
    fun canMerge(batch: Batch, response: JSONObject): Boolean = batch.data.keys().asSequence()
        .filter { it != "" }
        .all { key ->
            val local = batch.data.getString(key)
            // A key missing from the reply yields an empty string whose seconds do not parse, so
            // the check fails. An empty batch passes, because all() over no keys is true.
            val server = response.optString(key)
            val localSecond = local.substringBefore('|').toLongOrNull()
            val serverSecond = server.substringBefore('|').toLongOrNull()
            // For a deletion entry, the reply must also end with '|' and carry the same seconds.
            localSecond != null && serverSecond != null && server.contains('|') && if (local.endsWith('|')) {
                server.endsWith('|') && localSecond == serverSecond
            } else {
                val serverVersion = WelderexAppSyncTimeApi.normalizeSecondsOrNull(
                    local.substringAfter('|').toLongOrNull() ?: -1L,
                )
                val returnedVersion = WelderexAppSyncTimeApi.normalizeSecondsOrNull(
                    server.substringAfter('|').toLongOrNull() ?: -1L,
                )
                // Otherwise the reply must report more seconds, or the same seconds with a version
                // that is not older. For example, local "125|1700000000" accepts "130|1690000000"
                // but rejects "125|1699999999".
                serverVersion != null && returnedVersion != null &&
                    (serverSecond > localSecond || serverSecond == localSecond && returnedVersion >= serverVersion)
            }
        }

    /** 在一个事务中校验版本并合并服务端返回；失败时原样保存返回内容。 */
    @Synchronized
    fun mergeRemote(batch: Batch, response: JSONObject) {
        // Any exception thrown during parsing or inside the transaction saves the raw reply, and
        // the exception is then rethrown to the caller.
        try {
            // The reply's version sits under the empty key and must pass validVersion before
            // anything else is checked.
            val returnedVersion = response.optString("")
            check(WelderexAppSyncTimeApi.validVersion(returnedVersion))
            val remote = response.keys().asSequence()
                .filterNot { it == "" }
                .associateWith { key ->
                    val parts = key.split('_')
                    // Keys must be exactly day_type. The type is parsed only so that non-integer
                    // keys throw.
                    check(parts.size == 2)
                    val day = parts[0].toLong()
                    check(day in 946_684_800L..4_102_444_800L)
                    parts[1].toInt()
                    val value = response.getString(key)
                    val second = value.substringBefore('|').toLong()
                    // The upper bound is Long.MAX_VALUE divided by 1000, so multiplying the
                    // seconds by 1000 below cannot overflow.
                    check(second in 0L..9_223_372_036_854_775L && value.contains('|'))
                    // Each entry becomes its seconds paired with a normalized time, or paired with
                    // null when the value ends with '|'.
                    second to if (value.endsWith('|')) {
                        null
                    } else {
                        requireNotNull(
                            WelderexAppSyncTimeApi.normalizeSecondsOrNull(value.substringAfter('|').toLong()),
                        )
                    }
                }
            // All parsing and acknowledgement checks run before the database is opened, so a
            // malformed reply never starts a transaction.
            check(canMerge(batch, response)) { "学习时长缺少实际上传项确认，保留旧游标" }

            val db = requireNotNull(DatabaseProvider.openDatabase(true))
            // If any check throws, endTransaction rolls back everything done before
            // setTransactionSuccessful.
            db.beginTransaction()
            try {
                val knownVersion = LearningRecordSync.getSyncVersion(db, batch.uid, batch.tag)
                // The returned version must advance past the version already stored in this
                // database.
                check(WelderexAppSyncTimeApi.validVersionAdvance(knownVersion, returnedVersion)) { "学习时长同步版本回退" }

                for ((key, incoming) in remote) {
                    val parts = key.split('_')
                    val day = parts[0].toLong()
                    val type = parts[1].toInt()
                    val existing = ArrayList<Row>()
                    db.rawQuery(
                        "select duration,modify_time,state,rowid from $TABLE_NAME where uid=? and zero_time=? and type=?",
                        arrayOf(batch.uid, day.toString(), type.toString()),
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            existing.add(
                                Row(
                                    day,
                                    type,
                                    cursor.getLong(0),
                                    cursor.getLong(1),
                                    cursor.getInt(2),
                                    cursor.getLong(3),
                                ),
                            )
                        }
                    }
                    // More than one local row for one identity aborts the whole merge.
                    check(existing.size <= 1) { "历史学习时长身份重复，保留原行与返回待核实" }
                    val before = existing.firstOrNull()
                    val planned = batch.rows.firstOrNull { it.key == key }
                    // A pending row that differs from the uploaded snapshot in any field, rowId
                    // included, was changed after buildBatch. Its remote value is skipped so the
                    // local edit is kept.
                    if (before != null && before.state != 0 && before != planned) continue
                    if (before != null) {
                        check(
                            before.duration >= 0L &&
                                WelderexAppSyncTimeApi.normalizeSecondsOrNull(before.time) != null,
                        ) { "本地学习时长历史异常，保留原行" }
                    }
                    // A remote deletion removes only a row that is already synced.
                    if (incoming.second == null) {
                        if (before != null && before.state == 0) {
                            db.execSQL(
                                "delete from $TABLE_NAME where uid=? and rowid=?",
                                arrayOf(batch.uid, before.rowId),
                            )
                        }
                    } else if (before == null) {
                        // A record that is new locally is stored as synced, with its seconds
                        // converted back to milliseconds.
                        db.execSQL(
                            "insert into $TABLE_NAME(uid,zero_time,type,duration,modify_time,state) values(?,?,?,?,?,0)",
                            arrayOf(batch.uid, day, type, incoming.first * 1000L, incoming.second),
                        )
                    } else if (before.state != 3 && incoming.first * 1000L > before.duration) {
                        db.execSQL(
                            "update $TABLE_NAME set duration=?,modify_time=?,state=0 where uid=? and rowid=?",
                            arrayOf(incoming.first * 1000L, incoming.second, batch.uid, before.rowId),
                        )
                    }
                }

                // Only rows that were both uploaded and answered are confirmed. Every column must
                // still match the snapshot, so a row edited in the meantime stays pending.
                for (row in batch.rows.filter { batch.data.has(it.key) && remote.containsKey(it.key) }) {
                    val args = arrayOf(
                        batch.uid,
                        row.rowId,
                        row.day,
                        row.type,
                        row.duration,
                        row.time,
                        row.state,
                    )
                    // Confirmed deletions are removed, and all other confirmed rows are set to
                    // state 0.
                    if (row.state == 3) {
                        db.execSQL(
                            "delete from $TABLE_NAME where uid=? and rowid=? and zero_time=? and type=? and duration=? and modify_time=? and state=?",
                            args,
                        )
                    } else {
                        db.execSQL(
                            "update $TABLE_NAME set state=0 where uid=? and rowid=? and zero_time=? and type=? and duration=? and modify_time=? and state=?",
                            args,
                        )
                    }
                }
                // The new version is written in the same transaction, so it advances only together
                // with the row changes.
                db.execSQL(
                    "replace into table_sync_data_version_info(uid,serverTag,version,modify_time) values(?,?,?,?)",
                    arrayOf(batch.uid, batch.tag, returnedVersion, WelderexAppSyncTimeApi.protocolNowSeconds()),
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (error: Exception) {
            // By this point any transaction has already been rolled back. The reply is still saved
            // before the error is rethrown.
            preserveRaw(batch.uid, batch.tag, response.toString())
            throw error
        }
    }

    /** 原样保存内容，并确认已写入。 */
    fun preserveRaw(uid: String, tag: String, raw: String) {
        // The key is built from the tag and an MD5 of the content, so identical content always
        // maps to the same key.
        val key = "local_sync_preserved_${tag}_${WelderexAppStringApi.getMD5String(raw)}"
        DataVersionStore.setVersion(uid, key, raw)
        // Reading the value back and comparing it throws if the store did not keep the content.
        check(DataVersionStore.getVersion(uid, key) == raw) { "异常同步原文保存未确认" }
    }

    /**
     * Local study-duration table that both buildBatch and mergeRemote read and write.
     */
    private const val TABLE_NAME = "table_page_during_info"
}
