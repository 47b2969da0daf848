package welderex.hub

import com.welderex.framework.api.WelderexAppDBApi
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject
import org.sqlite.database.sqlite.SQLiteDatabase

/**
 * 基于数据库的键值存储，通过 type 区分不同命名空间的数据。
 */
class KeyValueStore {

    companion object {

        private val tag by lazy { KeyValueStore::class.java.simpleName }

        /**
         * Writes are serialized on the companion; get is not synchronized.
         */
        @Synchronized
        fun putAll(dataMap: Map<String, String>, type: Int) {
            var db: SQLiteDatabase? = null

            try {

                // An empty map returns before opening, but finally still calls closeDatabase with
                // null.
                if (dataMap.isEmpty()) {
                    return
                }

                db = DatabaseProvider.accessor.database(true)

                // All rows share one transaction. setTransactionSuccessful is reached only if
                // every execSQL succeeded.
                db?.beginTransaction()

                dataMap.forEach { item ->
                    db?.execSQL("replace into table_framework_kv_0000(key,value,type) values (?,?,?);",
                        arrayOf(item.key, item.value, type))
                }

                db?.setTransactionSuccessful()

            } catch (e: Exception) {

                WelderexLogApi.exception(tag, e)
            }
            finally {

                // This runs on success, on an exception, and on the empty-map return.
                DatabaseProvider.accessor.closeDatabase(db)
            }
        }

        @Synchronized
        fun remove(key: String, type: Int) {

            try {

                val db = DatabaseProvider.accessor.database(true)

                db?.execSQL("delete from table_framework_kv_0000 where key=? and type=?;", arrayOf(key, type))
            } catch (e: Exception) {

                WelderexLogApi.exception(tag, e)
            }
        }

        fun get(key: String, type: Int): String? {

            var value: String? = null

            try {

                val db = DatabaseProvider.accessor.database(false)

                // rawQuery takes string arguments, so type is converted here.
                val cursor = db?.rawQuery("select value from table_framework_kv_0000 where key=? and type=?;", arrayOf(key, type.toString()))

                WelderexAppDBApi.safeQuery(cursor) { autoCloseCursor ->

                    autoCloseCursor.moveToFirst()

                    value = autoCloseCursor.getString(0)
                }
            }
            catch (e: Exception) {

                // Any query failure, including reading from a cursor with no row, is logged and
                // gives null.
                WelderexLogApi.exception(tag, e)

                value = null
            }

            return value
        }

        @Synchronized
        fun put(key: String, value: String, type: Int) {

            try {

                val db = DatabaseProvider.accessor.database(true)

                db?.execSQL("replace into table_framework_kv_0000(key,value,type) values (?,?,?);",
                    arrayOf(key, value, type))
            } catch (e: Exception) {

                WelderexLogApi.exception(tag, e)
            }
        }

        /**
         * Items web pages store per user have a type of their own. The stored key is the uid and
         * the page's key joined by '#'.
         */
        private const val TYPE_USER_ITEM = 2

        private fun userKey(uid: String?, key: String) = "${uid.orEmpty()}#$key"

        @JvmStatic
        fun setValue(uid: String?, key: String, value: String?) {
            put(userKey(uid, key), value.orEmpty(), TYPE_USER_ITEM)
        }

        @JvmStatic
        fun getValue(uid: String?, key: String): String? = get(userKey(uid, key), TYPE_USER_ITEM)

        /**
         * keyPattern ends in "*". Every item of the user whose key starts with the part before it
         * is returned as one JSON object of key to value: "study_12_*" gives {"study_12_3":"1"}.
         */
        @JvmStatic
        fun getValuesByPrefix(uid: String?, keyPattern: String): String {
            val userPrefix = userKey(uid, "")
            val prefix = userPrefix + keyPattern.substringBeforeLast('*')
            val values = JSONObject()
            try {
                val db = DatabaseProvider.accessor.database(false)
                // substr rather than LIKE, since '_' in a key would be a LIKE wildcard.
                db?.rawQuery(
                    "select key,value from table_framework_kv_0000 where type=? and substr(key,1,?)=?;",
                    arrayOf(TYPE_USER_ITEM.toString(), prefix.length.toString(), prefix)
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        values.put(cursor.getString(0).substring(userPrefix.length), cursor.getString(1))
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            return values.toString()
        }

        /**
         * Marks node id of word book uwid as studied. Pages read the marks of a book back with
         * getValuesByPrefix(uid, "study_<uwid>_*").
         */
        @JvmStatic
        fun setStudyState(uid: String?, id: String, uwid: String) {
            setValue(uid, "study_${uwid}_$id", "1")
        }
    }
}
