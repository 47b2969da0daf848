/*
 * Holds the SQL text for two SQLite tables and a time index as compile-time string constants,
 * meant to be run when the tables are created. Every statement uses IF NOT EXISTS, so running it
 * again when the table or index already exists does nothing.
 */
package welderex.hub

class DbSchema {

    /**
     * Each value is a const val, and the SQL strings are built from other const vals through
     * templates, so they are fixed at compile time.
     */
    companion object {

        // ===== AUS 表 =====

        const val ausTableName: String = "table_framework_aus_0000"

        // AUS表
        const val createAusTableSql =
            "CREATE TABLE IF NOT EXISTS $ausTableName(" + "sid INTEGER PRIMARY KEY AUTOINCREMENT," +   // 序列
                    "domain TEXT," +                                                                   // 域名
                    "label TEXT NOT NULL," +                                                           // 标记
                    "ts LONG NOT NULL" + ");"                                                          // 时间戳


        /**
         * Private because only createAusIndexSql refers to it. The index covers the ts column
         * alone.
         */
        private const val ausIndexName: String = "table_framework_aus_0000_index"

        // AUS表按 ts 的索引
        const val createAusIndexSql = "CREATE INDEX IF NOT EXISTS $ausIndexName on $ausTableName(ts);"

        // ===== KV 表 =====

        const val kvTableName: String = "table_framework_aus_0001"

        // KV表
        const val createKvTableSql =
            "CREATE TABLE IF NOT EXISTS $kvTableName(" + "key TEXT," +    // key
                    "value TEXT," +                                       // value
                    "domain TEXT," +                                      // 域名
                    "PRIMARY KEY (domain,key) );"                         // 两个字段共同形成主键


        /**
         * In the KV table above, domain and key together form the primary key, so a second row
         * with the same pair conflicts with the first.
         */
        const val typeCodeA = "10000"
        const val typeCodeB = "10001"
    }
}
