/*
 * Keeps a SQLite table of api/domain/host/IP rows and answers lookups from in-memory maps rebuilt
 * from that table. init opens the database through DnsDatabaseHelper and calls reloadFromDb.
 * reloadFromDb scans the rows in id order and publishes three volatile collections: IP snapshots
 * keyed by api plus domain or host, the set of all names, and the first host per api. The writers
 * (init, clear, initIpPriorityData) are synchronized on the object and reload after changing the
 * table. Readers call ensureLoaded, which loads once and can re-run init from the weakly held
 * application context.
 */
package welderex.hub

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welderex.log.api.WelderexLogApi
import java.lang.ref.WeakReference

/**
 * DNS 绑定 IP 优先级表的本地存取
 *
 * 本地数据表结构：
 *  - 表名：table_framework_aus_0004
 *  - 字段：id, api, domain, host, ip, is_ipv6
 */
object DnsIpCache {
    private const val DATABASE_NAME = "welderex_request_dns.db"
    private const val DATABASE_VERSION = 1
    private const val TABLE_NAME = "table_framework_aus_0004"

    private const val CREATE_TABLE_SQL =
        "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "api TEXT," +
            "domain TEXT," +
            "host TEXT," +
            "ip TEXT," +
            "is_ipv6 INTEGER DEFAULT 0" +
            ");"

    private const val CREATE_DOMAIN_INDEX_SQL =
        "CREATE INDEX IF NOT EXISTS ${TABLE_NAME}_domain_idx ON $TABLE_NAME(api,is_ipv6,domain);"

    private const val CREATE_HOST_INDEX_SQL =
        "CREATE INDEX IF NOT EXISTS ${TABLE_NAME}_host_idx ON $TABLE_NAME(api,is_ipv6,host);"

    private class DnsDatabaseHelper(
        context: Context
    ) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        /**
         * Both indexes lead with api and is_ipv6, then domain or host.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_SQL)
            db.execSQL(CREATE_DOMAIN_INDEX_SQL)
            db.execSQL(CREATE_HOST_INDEX_SQL)
        }

        /**
         * The same IF NOT EXISTS statements run again here, so existing rows are never dropped or
         * altered.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // 目前没有结构变更，保持幂等创建
            db.execSQL(CREATE_TABLE_SQL)
            db.execSQL(CREATE_DOMAIN_INDEX_SQL)
            db.execSQL(CREATE_HOST_INDEX_SQL)
        }
    }

    /**
     * One key type serves both domains and hosts, so a domain and a host with the same string
     * under the same api share one snapshot entry.
     */
    private data class HostKey(
        val api: String,
        val hostOrDomain: String
    )

    /**
     * Lookups for unknown keys get the default instance, with both lists empty.
     */
    data class DnsIpSnapshot(
        val ipv4: List<String> = emptyList(),
        val ipv6: List<String> = emptyList()
    ) {
        fun isEmpty(): Boolean = ipv4.isEmpty() && ipv6.isEmpty()
    }

    private val logTag by lazy { this.javaClass.simpleName }
    /**
     * Read only by ensureContext, so that init can be repeated when no helper exists yet.
     */
    @Volatile private var appContextRef: WeakReference<Context>? = null
    @Volatile private var dbHelper: DnsDatabaseHelper? = null
    /**
     * Set only at the end of reloadFromDb, even when no database is available; once it is true,
     * ensureLoaded stops loading, and writers refresh the maps themselves.
     */
    @Volatile private var initialized = false

    /**
     * 快照索引：value 中简单保留 ipv4/ipv6 的原始顺序。
     */
    @Volatile private var hostSnapshots: Map<HostKey, DnsIpSnapshot> = emptyMap()

    /**
     * Every non-empty domain and host in the table, in order of first appearance.
     */
    @Volatile private var knownHosts: Set<String> = emptySet()

    /**
     * For each api, the host from its lowest-id row that has a non-empty host.
     */
    @Volatile private var apiPreferredHosts: Map<String, String> = emptyMap()

    /**
     * Appends ip to the IPv4 or IPv6 list for (api, hostOrDomain), creating both lists on first
     * use; duplicate IPs are kept, and null or empty keys are ignored.
     */
    private fun addIp(
        map: MutableMap<HostKey, Pair<MutableList<String>, MutableList<String>>>,
        api: String,
        hostOrDomain: String?,
        ip: String,
        isV6: Boolean
    ) {
        if (hostOrDomain.isNullOrEmpty()) return
        val key = HostKey(api, hostOrDomain)
        val (v4, v6) = map.getOrPut(key) {
            mutableListOf<String>() to mutableListOf<String>()
        }
        if (isV6) v6.add(ip) else v4.add(ip)
    }

    private fun ensureContext() {
        if (dbHelper != null) return
        // 若已有弱引用 context，则直接完成初始化，避免读写被跳过。
        appContextRef?.get()?.let { ctx ->
            init(ctx)
        }
    }

    /**
     * Double-checked: the volatile flag is read outside the lock and again inside it, so
     * concurrent first readers trigger only one load.
     */
    private fun ensureLoaded() {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            ensureContext()
            reloadFromDb()
        }
    }

    /**
     * Returns 0 when there is no helper or the query throws, so isLocalInitialized then reports
     * false.
     */
    private fun countRows(): Int {
        return try {
            val db = dbHelper?.readableDatabase ?: return 0
            db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME;", emptyArray()).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag, e)
            0
        }
    }

    /**
     * New collections are built locally and each field is replaced whole at the end, so readers
     * never see a map that is half filled.
     */
    private fun reloadFromDb() {
        val db = dbHelper?.readableDatabase
        if (db == null) {
            hostSnapshots = emptyMap()
            knownHosts = emptySet()
            apiPreferredHosts = emptyMap()
            initialized = true
            return
        }
        val rawSnapshots = mutableMapOf<HostKey, Pair<MutableList<String>, MutableList<String>>>()
        val known = LinkedHashSet<String>()
        val apiBest = LinkedHashMap<String, String>()
        // If the cursor fails partway, the rows read so far are still published below.
        try {
            db.rawQuery(
                "SELECT api,domain,host,ip,is_ipv6 FROM $TABLE_NAME ORDER BY id ASC;",
                emptyArray()
            ).use { c ->
                while (c.moveToNext()) {
                    // Rows with a null api are skipped entirely, including for known hosts.
                    val api = c.getString(0) ?: continue
                    val domain = c.getString(1)
                    val host = c.getString(2)
                    val ip = c.getString(3)
                    // Only the value 1 counts as IPv6; any other stored value goes to the IPv4
                    // list.
                    val v6 = (c.getInt(4) == 1)
                    if (!domain.isNullOrEmpty()) known.add(domain)
                    if (!host.isNullOrEmpty()) {
                        known.add(host)
                        // Because rows arrive in ascending id order, putIfAbsent keeps the
                        // earliest host for each api.
                        apiBest.putIfAbsent(api, host)
                    }
                    // Rows without an IP still add to known hosts and to the preferred host.
                    if (ip.isNullOrEmpty()) continue
                    addIp(rawSnapshots, api, domain, ip, v6)
                    // host 维度也写一份
                    addIp(rawSnapshots, api, host, ip, v6)
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag, e)
        }

        val snapshots = LinkedHashMap<HostKey, DnsIpSnapshot>()
        for ((key, value) in rawSnapshots) {
            snapshots[key] = DnsIpSnapshot(
                ipv4 = value.first.toList(),
                ipv6 = value.second.toList()
            )
        }
        hostSnapshots = snapshots
        knownHosts = known.toSet()
        apiPreferredHosts = apiBest.toMap()
        initialized = true
    }

    @Synchronized
    fun clear() {
        try {
            ensureContext()
            WelderexLogApi.dLog("$logTag->clearIpPriorityData()")
            dbHelper?.writableDatabase?.execSQL("DELETE FROM $TABLE_NAME;")
            reloadFromDb()
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag, e)
        }
    }

    @Synchronized
    fun init(context: Context) {
        val appCtx = context.applicationContext
        appContextRef?.clear()
        appContextRef = WeakReference(appCtx)
        if (dbHelper == null) {
            dbHelper = DnsDatabaseHelper(appCtx)
        }
        dbHelper?.writableDatabase
        reloadFromDb()
    }

    /**
     * 本地初始化状态：count(table)>0
     */
    fun isLocalInitialized(): Boolean {
        // True only when the table holds at least one row, as counted by countRows.
        ensureContext()
        val count = countRows()
        WelderexLogApi.debug(logTag, "[dns] isLocalInitialized() count=$count")
        return count > 0
    }

    /**
     * 初始化/写入 IP 优先级表：
     * - isRemote=false：仅在“本地未初始化”时写入
     * - isRemote=true：强制覆盖写入
     */
    @Synchronized
    fun initIpPriorityData(ipPriorityList: List<IpPriorityInfo>, isRemote: Boolean) {
        try {
            ensureContext()
            WelderexLogApi.dLog("[dns] initIpPriorityData() isRemote=$isRemote")

            // Local data is written only into an empty table, while remote data always replaces
            // the table.
            if (!isRemote && isLocalInitialized()) {
                WelderexLogApi.dLog("[dns] initIpPriorityData() local initialized")
                return
            }
            // An empty list returns before any delete, so existing rows survive even when isRemote
            // is true.
            if (ipPriorityList.isEmpty()) return

            val db = dbHelper?.writableDatabase ?: return
            // The delete and all inserts commit together. An exception before
            // setTransactionSuccessful rolls back to the old rows, and the outer catch then logs
            // it and skips the reload.
            db.beginTransaction()
            try {
                // 写入前清空本地表
                db.execSQL("DELETE FROM $TABLE_NAME;")
                for (info in ipPriorityList) {
                    WelderexLogApi.debug(logTag, "[dns] initIpPriorityData() $info")
                    db.execSQL(
                        "INSERT INTO $TABLE_NAME (api,domain,host,ip,is_ipv6) VALUES(?,?,?,?,?);",
                        arrayOf(
                            info.api,
                            info.domain,
                            info.host,
                            info.ip,
                            info.ipVersion
                        )
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            reloadFromDb()
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag, e)
        }
    }

    fun getKnownHosts(): Set<String> {
        ensureLoaded()
        // Returns a copy, so callers cannot hold the published set.
        return knownHosts.toSet()
    }

    /**
     * 返回当前 host 的 ip 列表（按表内顺序）。
     */
    fun getIps(api: String, host: String, isV6: Boolean): List<String>? {
        val snapshot = getSnapshot(api, host)
        // Gives null rather than an empty list when the chosen family has no IPs.
        return if (isV6) snapshot.ipv6.takeIf { it.isNotEmpty() } else snapshot.ipv4.takeIf { it.isNotEmpty() }
    }

    fun getSnapshot(api: String, host: String): DnsIpSnapshot {
        ensureLoaded()
        return hostSnapshots[HostKey(api, host)] ?: DnsIpSnapshot()
    }

    fun getPreferredHost(api: String): String? {
        ensureLoaded()
        // Null when the api has no row with a non-empty host.
        return apiPreferredHosts[api]
    }

}
