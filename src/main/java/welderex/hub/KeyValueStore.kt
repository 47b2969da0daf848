package welderex.hub

import com.welderex.framework.api.WelderexAppDBApi
import com.welderex.log.api.WelderexLogApi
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

                db = DatabaseProvider.accessor.openDatabase(true)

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

                val db = DatabaseProvider.accessor.openDatabase(true)

                db?.execSQL("delete from table_framework_kv_0000 where key=? and type=?;", arrayOf(key, type))
            } catch (e: Exception) {

                WelderexLogApi.exception(tag, e)
            }
        }

        fun get(key: String, type: Int): String? {

            var value: String? = null

            try {

                val db = DatabaseProvider.accessor.openDatabase(false)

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

                val db = DatabaseProvider.accessor.openDatabase(true)

                db?.execSQL("replace into table_framework_kv_0000(key,value,type) values (?,?,?);",
                    arrayOf(key, value, type))
            } catch (e: Exception) {

                WelderexLogApi.exception(tag, e)
            }
        }
    }
}
