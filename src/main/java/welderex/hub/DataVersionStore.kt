/*
 * Stores one version string per uid and serverTag in table_sync_data_version_info. getVersion
 * reads it through getDb(false), and setVersion writes through getDb(true).
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppEnvApi

/**
 * 同步版本表 table_sync_data_version_info 的读写：按 uid + serverTag 保存一个字符串。
 */
object DataVersionStore {
    /** 没有记录或数据库不可用时返回 null。 */
    fun getVersion(uid: String, tag: String): String? {
        val db = DatabaseProvider.getDb(false) ?: return null
        db.rawQuery(
            "select version from table_sync_data_version_info where uid=? and serverTag=?;",
            arrayOf(uid, tag),
        ).use {
            // Only the first matching row is read.
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun setVersion(uid: String, tag: String, version: String) {
        // replace into swaps out any row that conflicts on the table's unique key and stamps
        // modify_time with getTs(). A null db skips the write without notice.
        DatabaseProvider.getDb(true)?.execSQL(
            "replace into table_sync_data_version_info(uid,serverTag,version,modify_time) values(?,?,?,?);",
            arrayOf(uid, tag, version, WelderexAppEnvApi.getTs()),
        )
    }
}
