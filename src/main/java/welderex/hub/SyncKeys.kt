/*
 * Moves the study-duration table and its sync version between the local database and the sync
 * payload. loadSyncData turns the logged-in user's changed rows into seconds-based entries for
 * upload. handleSyncData merges the server's entries back inside one transaction and then resets
 * the local change marks. Both key rows by uid, zero_time and type, and read the state column as
 * the change mark, with 3 meaning deleted.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject

/**
 * 学习数据同步的特征 key（"user_tag_" + 名称，如 "user_tag_training"），以及学习时长
 * （表 table_page_during_info）不走安全合并时的上传数据与回写。
 *
 * 学习时长一项为 "<zero_time>_<type>" -> "<秒数>|<修改时间>"，已删除的记录修改时间为空；
 * "_ver" 为同步版本。
 */
object SyncKeys {

    private const val TAG = "SyncKeys"
    private const val FEATURE_KEY_PREFIX = "user_tag_"
    private const val TABLE_NAME = "table_page_during_info"

    fun featureKey(raw: String): String = FEATURE_KEY_PREFIX + raw

    /**
     * 当前登录用户有本地改动（state 不为 0）的学习时长，以及 "_ver"：本地版本前加当前 ts，
     * 已带 "|" 的版本原样发送，没有版本时不发送。
     */
    fun loadSyncData(key: String): JSONObject {
        val obj = JSONObject()
        try {
            val uid = WelderexAppAccountApi.getCurrentLoginUserUid()
            DatabaseProvider.getDb(false)?.rawQuery(
                "select zero_time,type,duration,modify_time,state from $TABLE_NAME where uid=? and state!=?;",
                arrayOf(uid, "0"),
            )?.use { c ->
                while (c.moveToNext()) {
                    // A deleted row is sent with an empty modify time. The duration goes out in
                    // whole seconds, so 90500 ms becomes "90|…".
                    val modifyTime = if (c.getInt(4) == 3) "" else c.getLong(3).toString()
                    obj.put("${c.getLong(0)}_${c.getInt(1)}", "${c.getLong(2) / 1000L}|$modifyTime")
                }
            }
            val localVer = DataVersionStore.getVersion(uid, key)
            obj.put(
                "_ver",
                if (localVer.isNullOrEmpty() || localVer.contains("|")) localVer
                else "${WelderexAppEnvApi.getTs()}|$localVer"
            )
        } catch (e: Exception) {
            // A failure keeps whatever entries were added before it, so the upload may lack
            // "_ver".
            WelderexLogApi.exception(TAG, e)
        }
        return obj
    }

    /**
     * 回写服务端返回的学习时长：本地没有的记录以已同步（state 0）写入，本地未删除且更短的记录
     * 取服务端时长；修改时间为空的项删除本地已同步的记录。"_ver" 保存 "|" 之后的版本。
     * 全部写入后，本地已删除的记录被清除，其余改动标为已同步。
     */
    @Synchronized
    fun handleSyncData(data: JSONObject, key: String) {
        val uid = WelderexAppAccountApi.getCurrentLoginUserUid()
        // Without a writable database nothing is merged and the version is not saved.
        val db = DatabaseProvider.getDb(true) ?: return
        try {
            db.beginTransaction()
            try {
                for (itemKey in data.keys()) {
                    val value = data.optString(itemKey)
                    if (itemKey.isEmpty() || value.isEmpty()) continue
                    if (itemKey == "_ver") {
                        // Keeps the text after the first "|": "123|7" stores "7". A value without
                        // "|" is stored whole, since indexOf gives -1.
                        DataVersionStore.setVersion(uid, key, value.substring(value.indexOf("|") + 1))
                        continue
                    }
                    val parts = itemKey.split("_")
                    if (parts.size != 2) continue
                    val day = parts[0]
                    val type = parts[1]
                    // An empty modify time marks a remote deletion. Only synced rows are removed,
                    // so an unsent local edit of that day survives.
                    if (value.endsWith("|")) {
                        db.execSQL(
                            "delete from $TABLE_NAME where uid=? and zero_time=? and type=? and state=?;",
                            arrayOf(uid, day, type, 0),
                        )
                        continue
                    }
                    // Converts seconds back to milliseconds. A non-numeric count throws, and the
                    // transaction then ends without success, rolling back the whole batch.
                    val duration = value.substringBefore("|").toLong() * 1000L
                    val modifyTime = value.substringAfter("|")
                    var exists = false
                    db.rawQuery(
                        "select count(*) from $TABLE_NAME where uid=? and zero_time=? and type=?;",
                        arrayOf(uid, day, type),
                    ).use { exists = it.moveToFirst() && it.getInt(0) > 0 }
                    if (!exists) {
                        db.execSQL(
                            "insert into $TABLE_NAME(uid,zero_time,type,duration,modify_time,state) values(?,?,?,?,?,0);",
                            arrayOf(uid, day, type, duration, modifyTime),
                        )
                    } else {
                        // Local rows marked deleted are left alone, and the longer duration wins:
                        // local 60000 ms against server 90000 takes 90000, while local 120000
                        // stays.
                        db.execSQL(
                            "update $TABLE_NAME set duration=?,modify_time=? where uid=? and zero_time=? and type=? and state!=? and duration<?;",
                            arrayOf(duration, modifyTime, uid, day, type, 3, duration),
                        )
                    }
                }
                // These run after the loop so that its state checks still see the local marks.
                db.execSQL("delete from $TABLE_NAME where uid=? and state=?;", arrayOf(uid, 3))
                db.execSQL("update $TABLE_NAME set state=? where uid=? and state!=?;", arrayOf(0, uid, 0))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
        }
    }
}
