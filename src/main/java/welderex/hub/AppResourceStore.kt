/*
 * Reads and writes table_app_resource_info, with rows keyed by group and the MD5 of the key. Keys
 * are hashed with AppResourceInfo.getMD5, so lookups hash a key exactly as writes do. Values are
 * stored as blobs: getString decodes them as UTF-8, and putString encodes its text the same way
 * before going through saveResources. Database exceptions are not caught here and reach the
 * caller.
 */
package welderex.hub

import com.welderex.framework.repo.db.pojo.AppResourceInfo

/**
 * 资源表 table_app_resource_info 的读写：每条资源按 (res_group, md5(res_key)) 存放。
 */
object AppResourceStore {
    /** 以 UTF-8 文本读出资源值；没有记录、值为 null 或数据库不可用时返回 null。 */
    fun getString(group: String, key: String): String? {
        val db = DatabaseProvider.getDb(false) ?: return null
        db.rawQuery(
            "select res_value from table_app_resource_info where res_group=? and res_key_md5=?;",
            arrayOf(group, AppResourceInfo.getMD5(key)),
        ).use {
            // No row gives null, and so does a row whose res_value is null.
            if (!it.moveToFirst()) return null
            val value = it.getBlob(0) ?: return null
            return String(value, Charsets.UTF_8)
        }
    }

    /** 整条资源（值与其 md5）；没有记录或数据库不可用时返回 null。 */
    fun findResource(group: String, key: String): AppResourceInfo? {
        val db = DatabaseProvider.getDb(false) ?: return null
        db.rawQuery(
            "select res_value_md5,res_value from table_app_resource_info where res_group=? and res_key_md5=?;",
            arrayOf(group, AppResourceInfo.getMD5(key)),
        ).use {
            // The result carries the caller's own group and key, not the stored res_key, along
            // with the stored value md5 and raw bytes.
            return if (it.moveToFirst()) AppResourceInfo(group, key, it.getString(0), it.getBlob(1)) else null
        }
    }

    fun putString(group: String, key: String, value: String?, md5: String?) {
        // A null value is written as a null blob, which getString later reads back as null.
        saveResources(listOf(AppResourceInfo(group, key, md5, value?.toByteArray(Charsets.UTF_8))))
    }

    /** 在一个事务里写入全部资源，同组同 key 的旧值被替换。 */
    fun saveResources(list: List<AppResourceInfo>) {
        val db = DatabaseProvider.getDb(true) ?: return
        // All rows go into one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole list.
        db.beginTransaction()
        try {
            for (info in list) {
                db.execSQL(
                    "replace into table_app_resource_info(res_group,res_key_md5,res_key,res_value_md5,res_value) values(?,?,?,?,?);",
                    arrayOf(info.dtype, info.resKeyMd5, info.resKey, info.resValueMd5, info.resValue),
                )
            }
            // Only reached after every row was written.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
