/*
 * Synchronizes learning-record rows between the local learning-record table and a JSON object of
 * key/value entries for one uid and tag. loadBatch snapshots the rows into a SyncBatch, and each
 * entry maps a key built by buildKey to a "modifyTime|content" value, with an extra "_ver" entry.
 * After an exchange, importBatch or commitBatch apply the reply in one transaction.
 * applyRemoteData merges remote entries that are not older than the local ones, resetMatchedRows
 * clears the dirty state of the rows that were sent, and the version row is saved. The volatile
 * enabled flag, read through isEnabledFor, decides which record types each tag covers, and every
 * public write method is @Synchronized on the object.
 */
package welderex.hub

import android.util.Base64
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppSyncTimeApi
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject
import org.sqlite.database.sqlite.SQLiteDatabase

object LearningRecordSync {
    /**
     * When filtering is enabled, this tag covers only types starting with "6_". applyRemoteData
     * matches its rows without status and may merge their JSON content.
     */
    const val WORD_REVIEW_TAG = "user_tag_word_review"
    /**
     * When filtering is enabled, this tag covers every type except "4" and those starting with
     * "6_". applyRemoteData also skips "6" keys and malformed keys for it instead of failing.
     */
    const val TRAINING_TAG = "user_tag_training"

    /**
     * Pairs the payload sent with the row snapshot it came from. The later updates compare against
     * these snapshot values, so a row edited since loading is left alone.
     */
    data class SyncBatch(
        val uid: String,
        val tag: String,
        val data: JSONObject,
        val rows: List<RecordRow>
    ) {
        override fun toString(): String = "Batch(uid=$uid, tag=$tag, data=$data, rows=$rows)"
    }

    /**
     * Mirrors one table row. content stays nullable so that the SQL "content is ?" predicates also
     * match NULL.
     */
    data class RecordRow(
        val gid: String,
        val type: String,
        val zeroTime: Long,
        val uwid: String,
        val status: String,
        val content: String?,
        val state: Int,
        val modifyTime: Long
    ) {
        // Underscores inside the parts are escaped as '#' so the key can be split on '_'.
        fun buildKey() = listOf(type, gid, zeroTime.toString(), uwid, status)
            .joinToString("_") { it.replace("_", "#") }

        override fun toString(): String =
            "Row(gid=$gid, type=$type, zeroTime=$zeroTime, uwid=$uwid, status=$status" +
                ", content=$content, state=$state, modifyTime=$modifyTime)"
    }

    /**
     * With includeAllContentForCount false, only dirty rows (state not 0) are read. With it true,
     * clean rows are read too, which markNativeRowsSynced needs because it only touches rows whose
     * state is 0.
     */
    fun loadBatch(uid: String, tag: String, includeAllContentForCount: Boolean = false): SyncBatch {
        val db = requireNotNull(DatabaseProvider.accessor.database(false))
        val rows = ArrayList<RecordRow>()
        db.rawQuery(
            "select gid,type,zero_time,uwid,status,content,state,modify_time from $LEARNING_RECORD_TABLE" +
                " where uid=?${if (includeAllContentForCount) "" else " and state<>0"} and type<>'4'",
            arrayOf(uid)
        ).use {
            while (it.moveToNext()) {
                // Null text columns become "" so buildKey still yields five parts, while content
                // keeps its null.
                val row = RecordRow(
                    gid = it.getString(0) ?: "",
                    type = it.getString(1) ?: "",
                    zeroTime = it.getLong(2),
                    uwid = it.getString(3) ?: "",
                    status = it.getString(4) ?: "",
                    content = it.getString(5),
                    state = it.getInt(6),
                    modifyTime = it.getLong(7)
                )
                if (!isEnabledFor(tag, row.type)) continue
                rows.add(row)
            }
        }
        val data = JSONObject()
        // These app types exchange record content Base64-encoded.
        val needBase64 = WelderexAppEnvApi.atypeId.toString() in setOf("9201", "11217", "7200")
        val defaultVersion = "0"
        rows.forEach {
            // A state 3 row is sent with empty content, which applyRemoteData treats as a delete.
            // A null content is sent as "0".
            val content = when {
                it.state == 3 -> ""
                needBase64 -> Base64.encodeToString((it.content ?: "0").toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                else -> it.content ?: "0"
            }
            // If the safety mode is on and the time cannot be normalized, the row gets no entry.
            // It stays in rows, but resetMatchedRows requires an entry, so it remains dirty.
            val safeModifyTime = if (WelderexAppSyncTimeApi.safetyEnabled) {
                WelderexAppSyncTimeApi.normalizeSecondsOrNull(it.modifyTime)
            } else {
                it.modifyTime
            }
            if (safeModifyTime != null) {
                // Example: type "6_a", gid "g", zeroTime 100, uwid "u", status "s", modifyTime
                // 1700000000 and content "x" give the key "6#a_g_100_u_s" with the value
                // "1700000000|x".
                data.put(it.buildKey(), "$safeModifyTime|$content")
            }
        }
        // A stored version that already contains '|' is sent unchanged. Otherwise the current
        // timestamp is prefixed: a stored "12" becomes "ts|12", and a missing one becomes "ts|0".
        val existingVersion = DataVersionStore.getVersion(uid, tag).orEmpty()
        val version = if (existingVersion.contains("|")) {
            existingVersion
        } else {
            "${WelderexAppEnvApi.getTs()}|${existingVersion.ifEmpty { defaultVersion }}"
        }
        data.put("_ver", version)
        return SyncBatch(uid, tag, data, rows)
    }

    /**
     * Every sent entry except "_ver" must come back with '|', the same content after it, and a
     * time at least the sent one, and both times must normalize to non-null. A missing key yields
     * "" and fails. A payload holding only "_ver" passes. Example: sent "100|a" and returned
     * "120|a" pass, while returned "90|a" fails.
     */
    fun isUploadConfirmed(batch: SyncBatch, data: JSONObject): Boolean {
        return batch.data.keys().asSequence().filter { it != "_ver" }.all { key ->
            val sent = batch.data.getString(key)
            val returned = data.optString(key)
            val sentTime = WelderexAppSyncTimeApi.normalizeSecondsOrNull(
                sent.substringBefore('|').toLongOrNull() ?: -1L
            )
            val returnedTime = WelderexAppSyncTimeApi.normalizeSecondsOrNull(
                returned.substringBefore('|').toLongOrNull() ?: -1L
            )
            sentTime != null &&
                returnedTime != null &&
                returnedTime >= sentTime &&
                returned.contains('|') &&
                sent.substringAfter('|') == returned.substringAfter('|')
        }
    }

    /**
     * Used to confirm an upload whose reply carried no data to merge. It resets only the rows in
     * nativeKeys that also have an entry in the batch. Throwing before setTransactionSuccessful
     * rolls back the reset and the version save together.
     */
    @Synchronized
    fun commitBatch(batch: SyncBatch, nativeKeys: Set<String>, version: String?) {
        val db = requireNotNull(DatabaseProvider.accessor.database(true))
        db.beginTransaction()
        try {
            if (WelderexAppSyncTimeApi.safetyEnabled &&
                version != null &&
                !WelderexAppSyncTimeApi.validVersionAdvance(getSyncVersion(db, batch.uid, batch.tag), version)
            ) {
                error("学习同步确认版本无效或回退")
            }
            resetMatchedRows(db, batch, nativeKeys)
            if (version != null) {
                saveSyncVersion(db, batch.uid, batch.tag, version)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Applies data with no local batch, so the dirty-row guard in applyRemoteData is off and only
     * isNewerOrSame can skip an entry. clearDirty stores the written rows with state 2 instead of
     * 0.
     */
    @Synchronized
    fun putData(uid: String, tag: String, data: JSONObject, clearDirty: Boolean = false) {
        val db = requireNotNull(DatabaseProvider.accessor.database(true))
        db.beginTransaction()
        try {
            applyRemoteData(db, uid, tag, data, clearDirty, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun importBatch(batch: SyncBatch, data: JSONObject) {
        // Checks are done before opening the transaction: a valid "_ver", and a normalizable time
        // for each enabled key. Any failure, including a NumberFormatException from toLong, stores
        // the raw reply through SyncMerger.preserveRaw before it is rethrown.
        if (WelderexAppSyncTimeApi.safetyEnabled) {
            try {
                val nextVersion = data.optString("_ver")
                check(WelderexAppSyncTimeApi.validVersion(nextVersion)) { "学习同步版本无效" }
                data.keys().forEach { key ->
                    if (key == "_ver") return@forEach
                    // The type is the first '_' segment, with the '#' escape turned back into '_'.
                    val type = key.substringBefore('_').replace("#", "_")
                    if (!isEnabledFor(batch.tag, type)) return@forEach
                    val remoteTime = data.getString(key).substringBefore('|').toLong()
                    check(WelderexAppSyncTimeApi.normalizeSecondsOrNull(remoteTime) != null) { "学习同步时间待核验" }
                }
            } catch (e: Exception) {
                SyncMerger.preserveRaw(batch.uid, batch.tag, data.toString())
                throw e
            }
        }
        // Any exception inside, check failures included, skips setTransactionSuccessful and rolls
        // everything back. The raw reply is then preserved when the safety mode is on.
        try {
            val db = requireNotNull(DatabaseProvider.accessor.database(true))
            db.beginTransaction()
            try {
                if (WelderexAppSyncTimeApi.safetyEnabled) {
                    val currentVersion = getSyncVersion(db, batch.uid, batch.tag)
                    val nextVersion = data.optString("_ver")
                    check(WelderexAppSyncTimeApi.validVersionAdvance(currentVersion, nextVersion)) { "学习同步版本回退" }
                    check(isUploadConfirmed(batch, data)) { "学习同步缺少实际上传项确认，保留旧游标" }
                }
                // The batch is passed only in the safety mode, which turns on the guard that keeps
                // locally changed dirty rows.
                applyRemoteData(db, batch.uid, batch.tag, data, false, batch.takeIf { WelderexAppSyncTimeApi.safetyEnabled })
                // In the safety mode, only the rows that had a sent entry and also appear in the
                // reply are reset. Otherwise every batch row is offered, and resetMatchedRows
                // still requires an entry in batch.data.
                val uploadedKeys = if (WelderexAppSyncTimeApi.safetyEnabled) {
                    batch.rows.mapNotNull { row ->
                        val sent = batch.data.optString(row.buildKey())
                        val returned = data.optString(row.buildKey())
                        row.buildKey().takeIf { sent.isNotEmpty() && data.has(row.buildKey()) }
                    }.toSet()
                } else {
                    batch.rows.map { it.buildKey() }.toSet()
                }
                resetMatchedRows(db, batch, uploadedKeys)
                // The stored version moves only when the reply carries "_ver", and it changes in
                // the same transaction as the rows.
                if (data.has("_ver")) {
                    saveSyncVersion(db, batch.uid, batch.tag, data.getString("_ver"))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            if (WelderexAppSyncTimeApi.safetyEnabled) {
                SyncMerger.preserveRaw(batch.uid, batch.tag, data.toString())
            }
            throw e
        }
    }

    /**
     * Moves rows from state 0 to 2 only when their type starts with "6_" and their key is in
     * nativeKeys.
     */
    @Synchronized
    fun markNativeRowsSynced(batch: SyncBatch, nativeKeys: Set<String>) {
        val db = requireNotNull(DatabaseProvider.accessor.database(true))
        db.beginTransaction()
        try {
            batch.rows.filter {
                it.buildKey() in nativeKeys && it.state == 0 && it.type.startsWith("6_")
            }.forEach {
                // Every snapshot column is part of the predicate, so a row changed since loadBatch
                // is not updated.
                db.execSQL(
                    "update $LEARNING_RECORD_TABLE set state=? where uid=? and gid=? and type=? and zero_time=? " +
                        "and uwid=? and status=? and state=? and modify_time=? and content is ?",
                    arrayOf(2, batch.uid, it.gid, it.type, it.zeroTime, it.uwid, it.status, it.state, it.modifyTime, it.content)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * For each entry it parses the five key parts, decides whether to skip, and then either
     * deletes the matching rows (empty content) or writes the remote version.
     */
    private fun applyRemoteData(
        db: SQLiteDatabase,
        uid: String,
        tag: String,
        data: JSONObject,
        clearDirty: Boolean,
        localBatch: SyncBatch?
    ) {
        data.keys().forEach { key ->
            if (key == "_ver") return@forEach
            val split = key.split("_")
            // Training keys of "6_" types are not applied here.
            if (tag == TRAINING_TAG && key.startsWith("6#")) return@forEach
            // Catches keys whose "6_" type was not escaped, since they split into more than five
            // parts.
            if (tag == TRAINING_TAG && split.first() == "6" && split.size > 5) return@forEach
            if (tag == TRAINING_TAG && split.size != 5) {
                WelderexLogApi.wLog("AppLearningRecordSyncApi: 通用学习同步保留既有容错，跳过无法解析的历史 key")
                return@forEach
            }
            // For tags other than training, a malformed key throws and aborts the enclosing
            // transaction.
            require(split.size == 5) { "学习同步 key 段数不正确" }
            val type = split[0].replace("#", "_")
            val gid = split[1].replace("#", "_")
            if (!isEnabledFor(tag, type)) return@forEach
            val zeroTime = split[2].toLong()
            val uwid = split[3].replace("#", "_")
            val status = split[4].replace("#", "_")
            val valueString = data.getString(key)
            // A value must have '|' after at least one character. In "1700000000|x" the separator
            // is at 10, and the content is "x".
            val separator = valueString.indexOf('|').also {
                require(it > 0) { "学习同步 value 格式不正确" }
            }
            val modifyTime = valueString.substring(0, separator).toLong().let {
                if (WelderexAppSyncTimeApi.safetyEnabled) normalizeTime(it) else it
            }
            val remoteContent = valueString.substring(separator + 1)
            val baseArgs = arrayOf(uid, gid, type, zeroTime.toString(), uwid)
            // For the word-review tag, rows are matched regardless of status, so a row under any
            // status can block or be deleted.
            val args = if (tag == WORD_REVIEW_TAG) baseArgs else baseArgs + status
            val extraWhere = if (tag == WORD_REVIEW_TAG) "" else " and status=?"
            var skip = false
            // Every matching row is examined, and any one of them can set skip.
            db.rawQuery(
                "select state,modify_time,content,status from $LEARNING_RECORD_TABLE" +
                    " where uid=? and gid=? and type=? and zero_time=? and uwid=?$extraWhere",
                args
            ).use {
                while (it.moveToNext()) {
                    val modifyTime1 = normalizeTime(it.getLong(1))
                    // The snapshot row is looked up with the status of the current database row,
                    // so the comparison is made per status.
                    val localRow = localBatch?.rows?.firstOrNull { row ->
                        row.gid == gid &&
                            row.type == type &&
                            row.zeroTime == zeroTime &&
                            row.uwid == uwid &&
                            row.status == it.getString(3)
                    }
                    // A dirty local row that changed since the batch was built is kept.
                    if (localBatch != null && it.getInt(0) != 0 && (
                            localRow == null ||
                                localRow.state != it.getInt(0) ||
                                localRow.modifyTime != it.getLong(1) ||
                                localRow.content != it.getString(2)
                            )
                    ) {
                        skip = true
                    }
                    // Example: a clean local row at 100 against remote 100 is overwritten, while a
                    // dirty row at 100, or any row at 101, is kept.
                    if (isNewerOrSame(it.getInt(0), modifyTime1, normalizeTime(modifyTime))) {
                        skip = true
                    }
                }
            }
            if (skip) return@forEach
            if (remoteContent.isEmpty()) {
                db.execSQL(
                    "delete from $LEARNING_RECORD_TABLE where uid=? and gid=? and type=? and zero_time=? and uwid=?$extraWhere",
                    args
                )
            } else {
                // Decoding uses the same app-type set that loadBatch uses for encoding.
                val decoded = if (WelderexAppEnvApi.atypeId.toString() in setOf("9201", "11217", "7200")) {
                    String(Base64.decode(remoteContent, Base64.NO_WRAP), Charsets.UTF_8)
                } else {
                    remoteContent
                }
                // The content is merged only when the row with this exact status exists and has
                // the same normalized time. Otherwise the remote content wins.
                val finalContent = if (tag == WORD_REVIEW_TAG) {
                    db.rawQuery(
                        "select content,modify_time from $LEARNING_RECORD_TABLE" +
                            " where uid=? and gid=? and type=? and zero_time=? and uwid=? and status=?",
                        arrayOf(uid, gid, type, zeroTime.toString(), uwid, status)
                    ).use {
                        if (!it.moveToFirst() ||
                            normalizeTime(it.getLong(1)) != normalizeTime(modifyTime)
                        ) {
                            decoded
                        } else {
                            mergeContent(it.getString(0), decoded)
                        }
                    }
                } else {
                    decoded
                }
                // The written row is clean (0), or 2 when clearDirty is set, and modifyTime is
                // stored as normalized in the safety mode.
                db.execSQL(
                    "replace into $LEARNING_RECORD_TABLE (uid,gid,type,zero_time,uwid,status,content,state,modify_time)" +
                        " values (?,?,?,?,?,?,?,?,?)",
                    arrayOf(uid, gid, type, zeroTime, uwid, status, finalContent, if (clearDirty) 2 else 0, modifyTime)
                )
            }
        }
    }

    /**
     * State 3 rows, the deletion markers, are removed once they are confirmed, and other rows
     * return to 0. The full-value predicate leaves rows that were edited after the snapshot dirty.
     */
    private fun resetMatchedRows(db: SQLiteDatabase, batch: SyncBatch, uploadedKeys: Set<String>) {
        batch.rows.filter {
            it.buildKey() in uploadedKeys &&
                batch.data.has(it.buildKey()) &&
                isEnabledFor(batch.tag, it.type)
        }.forEach {
            val predicate = "uid=? and gid=? and type=? and zero_time=? and uwid=? and status=? and state=? and modify_time=? and content is ?"
            val params = arrayOf(batch.uid, it.gid, it.type, it.zeroTime, it.uwid, it.status, it.state, it.modifyTime, it.content)
            if (it.state == 3) {
                db.execSQL("delete from $LEARNING_RECORD_TABLE where $predicate", params)
            } else {
                db.execSQL("update $LEARNING_RECORD_TABLE set state=0 where $predicate", params)
            }
        }
    }

    /**
     * The local side wins when it is strictly newer. A dirty local row (state not 0) also wins a
     * tie.
     */
    fun isNewerOrSame(localState: Int, localTime: Long, remoteTime: Long): Boolean =
        localTime > remoteTime || (localState != 0 && localTime >= remoteTime)

    /**
     * If is_correct is missing on either side, differs, or either side fails to parse, incoming
     * wins. Otherwise: any shared key with different values keeps local, and a remote key set
     * contained in the local one keeps local. A local key set contained in the remote one takes
     * incoming, and anything else adds the extra remote keys to local. Example:
     * {"is_correct":true,"a":1} and {"is_correct":true,"b":2} give
     * {"is_correct":true,"a":1,"b":2}.
     */
    fun mergeContent(local: String?, incoming: String): String {
        if (local == null) {
            return incoming
        }
        return runCatching {
            val localJson = JSONObject(local)
            val remoteJson = JSONObject(incoming)
            if (!localJson.has("is_correct") ||
                !remoteJson.has("is_correct") ||
                localJson.getBoolean("is_correct") != remoteJson.getBoolean("is_correct")
            ) {
                return incoming
            }
            val localKeys = localJson.keys().asSequence().toSet()
            val remoteKeys = remoteJson.keys().asSequence().toSet()
            if ((localKeys intersect remoteKeys).any { localJson.get(it) != remoteJson.get(it) }) {
                local
            } else if (remoteKeys.all { it in localKeys }) {
                local
            } else if (localKeys.all { it in remoteKeys }) {
                incoming
            } else {
                remoteKeys.filterNot { it in localKeys }.forEach { localJson.put(it, remoteJson.get(it)) }
                localJson.toString()
            }
        }.getOrElse { incoming }
    }

    /**
     * In the safety mode a value that cannot be normalized throws IllegalArgumentException.
     * Otherwise 1_700_000_000_000 becomes 1_700_000_000, and 1_700_000_000 stays unchanged.
     */
    fun normalizeTime(value: Long): Long {
        return when {
            WelderexAppSyncTimeApi.safetyEnabled ->
                requireNotNull(WelderexAppSyncTimeApi.normalizeSecondsOrNull(value)) { "学习记录时间待核验" }
            // Values this large are milliseconds.
            value >= 1_000_000_000_000L -> value / 1000
            else -> value
        }
    }

    /**
     * Returns "0" when no version row exists, and "" when its version column is NULL.
     */
    fun getSyncVersion(db: SQLiteDatabase, uid: String, tag: String): String {
        db.rawQuery(
            "select version from table_sync_data_version_info where uid=? and serverTag=?",
            arrayOf(uid, tag)
        ).use {
            if (!it.moveToFirst()) {
                return "0"
            }
            return it.getString(0) ?: ""
        }
    }

    /**
     * The row is stamped with the current timestamp as its modify_time.
     */
    private fun saveSyncVersion(db: SQLiteDatabase, uid: String, tag: String, version: String) {
        db.execSQL(
            "replace into table_sync_data_version_info (serverTag,version,uid,modify_time) values (?,?,?,?)",
            arrayOf(tag, version, uid, WelderexAppEnvApi.getTs())
        )
    }

    fun isEnabled() = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isEnabledFor(tag: String, type: String): Boolean =
        matchesSyncFilter(enabled, tag, type)

    /**
     * When filtering is disabled, every type passes. Type "4" never appears anyway, because
     * loadBatch excludes it in SQL.
     */
    fun matchesSyncFilter(enabled: Boolean, tag: String, type: String): Boolean {
        if (!enabled) return true
        if (type == "4") return false
        return when (tag) {
            WORD_REVIEW_TAG -> type.startsWith("6_")
            TRAINING_TAG -> !type.startsWith("6_")
            else -> true
        }
    }

    /**
     * Volatile, so setEnabled is visible to readers on other threads, which read it without the
     * object lock.
     */
    @Volatile
    private var enabled = false
    private const val LEARNING_RECORD_TABLE = "table_learning_record_info"
}
