/*
 * Holds the table names and CREATE TABLE IF NOT EXISTS statements for two SQLite tables: a
 * key-value table keyed by (type, key), and a resource table keyed by group plus an md5 of the
 * key, with the value stored as a blob.
 */
package welderex.hub

class FrameworkDbSchema {
    companion object {
        const val KV_TABLE_NAME = "table_framework_kv_0000"
        const val CREATE_KV_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS ${KV_TABLE_NAME}(key TEXT,value TEXT,type TEXT,PRIMARY KEY (type,key) );"


        const val APP_RESOURCE_TABLE_NAME = "table_app_resource_info"
        const val CREATE_APP_RESOURCE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS ${APP_RESOURCE_TABLE_NAME}(res_group TEXT NOT NULL,res_key_md5 TEXT NOT NULL,res_key TEXT,res_value_md5 TEXT,res_value BLOB,PRIMARY KEY (res_group,res_key_md5) );"
    }
}
