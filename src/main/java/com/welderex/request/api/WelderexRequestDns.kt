/*
 * Resolves hostnames for OkHttp by merging IP lists from the app's own priority data in DnsIpCache
 * with answers from the HttpDns SDK, and falls back to the system resolver. lookup reads the app
 * data and the SDK's cached answers without blocking, orders them by an IPv4/IPv6 preference, and
 * blocks on the SDK only when both sources give nothing. That preference comes from ipv6Score and
 * a periodic interface probe. startWelderexHttpDnsService must run first to build the SDK service
 * and, if DnsIpCache is not yet initialized, seed it from built-in data; updateWelderexDnsData
 * later replaces that data from a server JSON payload through parseDnsData.
 */
package com.welderex.request.api

import android.content.Context
import com.alibaba.sdk.android.httpdns.HTTPDNSResult
import com.alibaba.sdk.android.httpdns.HttpDns
import com.alibaba.sdk.android.httpdns.HttpDnsService
import com.alibaba.sdk.android.httpdns.InitConfig
import com.alibaba.sdk.android.httpdns.RequestIpType
import com.alibaba.sdk.android.httpdns.log.HttpDnsLog
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.repo.AppNcNativeApi
import welderex.hub.DnsDataStore
import welderex.hub.DnsIpCache
import welderex.hub.IpPriorityInfo
import okhttp3.Dns
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap

/**
 * DNS resolver.
 */
@Suppress("DEPRECATION")
class WelderexRequestDns : Dns {

    private val tag by lazy { this::class.java.simpleName }
    companion object {
        /**
         * Lazily created shared instance; all resolver state lives in this companion, so every
         * instance shares it anyway.
         */
        val instance by lazy { WelderexRequestDns() }
        /**
         * Set only by startWelderexHttpDnsService; while null, every SDK call below short-circuits
         * through ?. and yields null.
         */
        @Volatile
        private var httpdns: HttpDnsService? = null
        /**
         * Holds the application context weakly for getPublicIp and setPublicIp; each start call
         * clears and replaces it.
         */
        @Volatile
        private var contextRef: WeakReference<Context>? = null

        // > 0: ipv6 优先   否则: ipv4 优先
        @Volatile
        private var ipv6Score: Int = 0

        /**
         * Only addresses containing ':' (IPv6) move the score, clamped to -3..3. Starting at 3,
         * one failure gives 2 and IPv6 still leads; three failures in a row reach 0 and lookup
         * switches to IPv4 first.
         */
        fun reportConnectionResult(ip: String?, success: Boolean) {
            if (ip.isNullOrEmpty() || !ip.contains(":")) return
            ipv6Score = if (success) minOf(3, ipv6Score + 1)
                        else maxOf(-3, ipv6Score - 1)
        }

        /**
         * lastIpv6CheckTs starts at 0, so the first call always probes the interfaces.
         */
        private const val IPV6_CHECK_CACHE_MS = 60_000L
        @Volatile
        private var lastIpv6Supported: Boolean = false
        @Volatile
        private var lastIpv6CheckTs: Long = 0L

        // isShangdii -> fixed host list
        private val fixedHostsCache = ConcurrentHashMap<Boolean, List<String>>()
        // ip string -> resolved InetAddress (避免同 ip 反复 getByName)
        private val ipResolveCache = ConcurrentHashMap<String, InetAddress>()
        // hostname -> api / domain
        private val apiByHostCache = ConcurrentHashMap<String, String>()
        /**
         * Both host maps stop taking entries once they hold HOST_PARSE_CACHE_MAX hosts; hosts
         * after that are split again on every call.
         */
        private val domainByHostCache = ConcurrentHashMap<String, String>()

        /**
         * Limits are checked before inserting and cached entries are never evicted, so the maps
         * stay bounded.
         */
        private const val IP_RESOLVE_CACHE_MAX = 256
        private const val HOST_PARSE_CACHE_MAX = 64
    }

    /**
     * The LinkedHashSet keeps insertion order and drops duplicates, so the preferred family comes
     * first and an IP given by both app data and the SDK appears once.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        WelderexLogApi.debug(tag, "[dns] lookup() hostname=$hostname")
        val ipset = LinkedHashSet<InetAddress>()
        var hasproxy: Boolean
        var aliIpV6ips: Array<String>? = null
        var aliIpV4ips: Array<String>? = null
        var localIps: List<InetAddress>? = null
        var ipv4Ips: List<String>? = null
        var ipv6Ips: List<String>? = null

        // When both JVM proxy properties are set, every custom source is skipped and the system
        // resolver on the return line does the lookup.
        hasproxy = hasProxy()
        if (hasproxy) {
            // Do nothing
        } else {
            val api = getApiByHost(hostname)
            val domain = getDomainByHost(hostname)

            val snapshot = DnsIpCache.getSnapshot(api, domain)
            ipv4Ips = if(snapshot.ipv4.isNotEmpty()) snapshot.ipv4 else null
            val hasValidData = !snapshot.isEmpty()
            val ipv6Supported = isIpv6SupportedCached()
            // IPv6 leads only with a usable IPv6 interface and a positive score; a score of 0
            // means IPv4 first.
            val prioritizeIpv6 = ipv6Supported && ipv6Score > 0
            ipv6Ips = if (ipv6Supported && snapshot.ipv6.isNotEmpty()) snapshot.ipv6 else null
            // Non-blocking reads return only what the SDK already holds; null when the service
            // isn't built or the call throws.
            aliIpV6ips = if (!ipv6Supported) null else getAliCachedIps(hostname, RequestIpType.v6)?.ipv6s
            aliIpV4ips = getAliCachedIps(hostname, RequestIpType.v4)?.ips
            appendByIpPolicy(ipset, prioritizeIpv6, ipv4Ips, ipv6Ips, aliIpV4ips, aliIpV6ips)
            // With app data present, the SDK is only asked to refresh in the background. Without
            // it, the blocking SDK call runs only if the cached SDK answers also added nothing; if
            // they did add addresses, no refresh is requested.
            if (hasValidData) {
                // 使用缓存数据，异步刷新Ali DNS
                refreshAliDnsAsync(hostname, ipv6Supported)
            } else if (ipset.isEmpty()) {
                // 无缓存数据，同步请求(兜底空集)
                aliIpV6ips = if (!ipv6Supported) null else getAliSyncIps(hostname, RequestIpType.v6)?.ipv6s
                aliIpV4ips = getAliSyncIps(hostname, RequestIpType.v4)?.ips
                // The set drops duplicates, so appending again only adds the newly fetched SDK
                // addresses.
                appendByIpPolicy(ipset, prioritizeIpv6, ipv4Ips, ipv6Ips, aliIpV4ips, aliIpV6ips)
            }
            // 兜底：使用系统 DNS
            if (ipset.isEmpty()) {
                // Dns.SYSTEM throws UnknownHostException when it can't resolve the host, so lookup
                // can throw from here.
                localIps = Dns.SYSTEM.lookup(hostname)
                ipset.addAll(localIps)
            }
        }

        WelderexLogApi.nLog("[dns] lookup() $hostname unique=${ipset.size} " +
                "[httpdns] hasProxy=$hasproxy " +
                "[aliyun] ipv6=${aliIpV6ips?.contentToString()} " +
                "ipv4=${aliIpV4ips?.contentToString()} " +
                "[appdns] ipv6=${ipv6Ips?.joinToString()} " +
                "ipv4=${ipv4Ips?.joinToString()} " +
                "[localdns]=${localIps?.joinToString { it.hostAddress ?: "" }}")

        // On the proxy path ipset is still empty, so this is where those hostnames get resolved.
        return if(ipset.isNotEmpty()) ipset.toList() else Dns.SYSTEM.lookup(hostname)
    }

    /**
     * IPv6 支持检测（缓存 60s）。
     */
    private fun isIpv6SupportedCached(): Boolean {
        val now = System.currentTimeMillis()
        // Returns the stored result for 60 seconds after a probe; a probe at 10,000 ms serves
        // calls until 69,999 ms.
        if (now - lastIpv6CheckTs < IPV6_CHECK_CACHE_MS) return lastIpv6Supported
        val v = isIpv6Supported()
        lastIpv6Supported = v
        lastIpv6CheckTs = now
        return v
    }

    /**
     * True if any interface has an IPv6 address that is not loopback, multicast or link-local; any
     * exception counts as no support.
     */
    private fun isIpv6Supported(): Boolean {
        return try {
            NetworkInterface.getNetworkInterfaces().asSequence().any { ni ->
                ni.inetAddresses.asSequence().any {
                    // Link-local addresses are excluded, so an interface with only an fe80::
                    // address does not count as IPv6 support.
                    it is Inet6Address && !it.isLoopbackAddress && !it.isMulticastAddress &&
                        !it.isLinkLocalAddress
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            false
        }
    }

    /**
     * Returns an empty list when DnsIpCache has nothing for this api and domain.
     */
    private fun getIpForHost(hostname: String, isIpV6: Boolean): List<String> {
        val api = getApiByHost(hostname)
        val domain = getDomainByHost(hostname)
        return DnsIpCache.getIps(api, domain, isIpV6).orEmpty()
    }

    /**
     * Takes the first label: "x.y.z" gives "x". With no dot, or a dot at index 0, the whole
     * hostname is used.
     */
    fun getApiByHost(hostname: String): String {
        apiByHostCache[hostname]?.let { return it }
        val api = try {
            val total = hostname.indexOf('.')
            if (total > 0) hostname.substring(0, total) else hostname
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            hostname
        }
        if (apiByHostCache.size < HOST_PARSE_CACHE_MAX) apiByHostCache.putIfAbsent(hostname, api)
        return api
    }

    /**
     * Takes everything after the first dot: "x.y.z" gives "y.z", ".y" gives "y", "x." gives "",
     * and no dot returns the hostname.
     */
    fun getDomainByHost(hostname: String): String {
        domainByHostCache[hostname]?.let { return it }
        val domain = try {
            val total = hostname.indexOf('.')
            if (total >= 0) hostname.substring(total + 1) else hostname
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            hostname
        }
        if (domainByHostCache.size < HOST_PARSE_CACHE_MAX) domainByHostCache.putIfAbsent(hostname, domain)
        return domain
    }

    /**
     * A proxy counts only when both host and port properties are set; an exception while reading
     * them counts as no proxy.
     */
    private fun hasProxy(): Boolean {
        return try {
            val host = System.getProperty("http.proxyHost")
            val port = System.getProperty("http.proxyPort")
            host != null && port != null
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            false
        }
    }

    /**
     * Synchronized so that concurrent start calls can't both build the SDK service.
     */
    @Synchronized
    fun startWelderexHttpDnsService(applicationContext: Context, isShangDii: Boolean = true, serverTag: String, time: Long) {
        WelderexLogApi.nLog("startWelderexHttpDnsService() Context=$applicationContext " +
                "isShangdii=$isShangDii delta=$time")
        // Only the application context is kept, never the caller's own context.
        val context = applicationContext.applicationContext
        contextRef?.clear()
        contextRef = WeakReference(context)

        DnsIpCache.init(context)
        // A non-empty serverTag returns after DnsIpCache.init but before seeding and SDK setup, so
        // lookup then runs without SDK answers.
        if (serverTag.isNotEmpty()) {
            WelderexLogApi.wLog("startWelderexHttpDnsService() not support serverTag=$serverTag")
            return
        }

        if (!DnsIpCache.isLocalInitialized()) {
            // serverTag is always empty here, so usePubProd is true and the built-in data from
            // AppNcNativeApi.getDnsData is parsed; this seed passes false to initIpPriorityData,
            // while server updates pass true.
            val dataList = parseDnsData(context, isShangDii, null, serverTag.isEmpty())
            DnsIpCache.initIpPriorityData(dataList, false)
        }

        // Built only once; later calls, even with a different isShangDii, keep the first service
        // and app id.
        if (httpdns == null) {
            val builder = InitConfig.Builder()
                .setContext(context)
                .setPreResolveAfterNetworkChanged(true)
                .setEnableHttps(false)
                .setEnableCacheIp(true)
                .setEnableExpiredIp(true)
                .setSecretKey(AppNcNativeApi.getSecretKey(isShangDii))
                .setTimeout(1500)
                .configCacheTtlChanger { host, type, ttl ->
                    WelderexLogApi.debug(tag, "[dns] host=$host ttl=$ttl ipType=${type?.name}")
                    // Every TTL the SDK reports is replaced with 86,400 seconds (24 * 60 * 60, one
                    // day). Expired IPs are also enabled, so cached answers stay usable.
                    24 * 60 * 60
                }
                .configHostWithFixedIp(buildFixedHosts(isShangDii))
            builder.buildFor(AppNcNativeApi.getAppId(isShangDii))
            httpdns = HttpDns.getService(AppNcNativeApi.getAppId(isShangDii))
            httpdns?.let {
                // The SDK gets whole seconds: with a clock of 10,000 ms and time = 2,500, (12,500)
                // / 1000 gives 12.
                it.setAuthCurrentTime((System.currentTimeMillis() + time) / 1000)
                HttpDnsLog.enable(WelderexLogApi.isDebuggable())
                HttpDnsLog.setLogger { data -> WelderexLogApi.debug(tag, "HttpDns->log() data=$data") }
            }
        }
    }

    /**
     * Applies a server update only when state is 1 and data.list is non-empty; otherwise
     * DnsIpCache keeps its current data. Parse errors are logged and swallowed.
     */
    fun updateWelderexDnsData(dnsListJson: String?, context: Context, isShangDii: Boolean, serverTag: String) {
        WelderexLogApi.nLog("[dns] updateWelderexDnsData() dnsData=${dnsListJson?.length} " +
                "context=$context isShangdii=$isShangDii serverTag=$serverTag")
        try {
            val ctx = context.applicationContext
            DnsIpCache.init(ctx)

            if (dnsListJson.isNullOrEmpty()) {
                return
            }

            val obj = JSONObject(dnsListJson)
            val state = obj.optInt("state", -1)
            if (state != 1) {
                WelderexLogApi.eLog("[dns] updateWelderexDnsData() failed dnsData=$dnsListJson")
                return
            }

            val data = obj.optJSONObject("data")
            val list = data?.optJSONObject("list")
            // In Kotlin ?: binds tighter than <=, so a missing list is read as length 0 and stops
            // here.
            if (list?.length() ?: 0 <= 0) {
                WelderexLogApi.dLog("[dns] getDnResolvesDataList() is update to date")
                return
            }

            // The update JSON is passed in, so parseDnsData parses it; usePubProd only matters
            // when no JSON is given.
            val dataList = parseDnsData(ctx, isShangDii, dnsListJson, serverTag.isEmpty())
            DnsIpCache.initIpPriorityData(dataList, true)
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
    }

    fun clearDnsData() { DnsIpCache.clear() }

    fun getDnsDataVer(context: Context): String { return DnsDataStore.getVer(context) }

    /**
     * 按 IP 优先级策略追加候选地址：
     * - prioritizeIpv6=true：IPv6(本地下发+Ali) -> IPv4(本地下发+Ali)
     * - prioritizeIpv6=false：IPv4(本地下发+Ali) -> IPv6(本地下发+Ali)
     */
    private fun appendByIpPolicy(
        out: LinkedHashSet<InetAddress>,
        prioritizeIpv6: Boolean,
        localIpv4: List<String>?,
        localIpv6: List<String>?,
        aliIpv4: Array<String>?,
        aliIpv6: Array<String>?
    ) {
        // Each list is appended in turn. With IPv6 first, two app IPv6 and one SDK IPv4 give the
        // order v6, v6, v4.
        if (prioritizeIpv6) {
            appendResolved(out, localIpv6)
            appendResolved(out, aliIpv6)
            appendResolved(out, localIpv4)
            appendResolved(out, aliIpv4)
        } else {
            appendResolved(out, localIpv4)
            appendResolved(out, aliIpv4)
            appendResolved(out, localIpv6)
            appendResolved(out, aliIpv6)
        }
    }

    /**
     * 把 ip 字符串解析并追加到 set 中，解析结果走缓存。
     */
    private fun appendResolved(set: LinkedHashSet<InetAddress>, ips: List<String>?) {
        // Strings that fail to parse are logged by resolveIpCached and skipped.
        ips?.forEach { ip -> resolveIpCached(ip)?.let(set::add) }
    }

    private fun appendResolved(out: LinkedHashSet<InetAddress>, ips: Array<String>?) {
        ips?.forEach { ip -> resolveIpCached(ip)?.let(out::add) }
    }

    private fun resolveIpCached(ip: String?): InetAddress? {
        if (ip.isNullOrEmpty()) return null
        ipResolveCache[ip]?.let { return it }
        return try {
            // For an IP literal getByName only parses the string; a non-literal string would
            // trigger a system lookup.
            val parsed = InetAddress.getByName(ip)
            if (ipResolveCache.size < IP_RESOLVE_CACHE_MAX) ipResolveCache.putIfAbsent(ip, parsed)
            parsed
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            null
        }
    }

    /**
     * The callbacks only log; results from this refresh are never added to the current lookup.
     */
    private fun refreshAliDnsAsync(hostname: String, includeIpv6: Boolean) {
        try {
            httpdns?.getHttpDnsResultForHostAsync(hostname, RequestIpType.v4) { result ->
                WelderexLogApi.debug(tag, "[dns] async refresh v4 host=$hostname result=$result")
            }
            if (includeIpv6) {
                httpdns?.getHttpDnsResultForHostAsync(hostname, RequestIpType.v6) { result ->
                    WelderexLogApi.debug(tag, "[dns] async refresh v6 host=$hostname result=$result")
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
    }

    private fun getAliCachedIps(hostname: String, type: RequestIpType): HTTPDNSResult? {
        return try {
            httpdns?.getHttpDnsResultForHostSyncNonBlocking(hostname, type)
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            null
        }
    }

    /**
     * Blocks the calling OkHttp thread until the SDK answers; used only when no other source
     * produced addresses.
     */
    private fun getAliSyncIps(hostname: String, type: RequestIpType): HTTPDNSResult? {
        return try {
            httpdns?.getHttpDnsResultForHostSync(hostname, type)
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            null
        }
    }

    /**
     * useEmptyIp marks specs whose entries get an empty ip string instead of the real address.
     */
    private data class DomainSpec(val domain: String, val useEmptyIp: Boolean)

    /**
     * The order sets entry order per IP: api push, global push, primary, secondary. Null or empty
     * domains are skipped, giving 0 to 4 specs.
     */
    private fun buildDomainSpecs(
        api: String?,
        global: String?,
        primary: String?,
        secondary: String?
    ): List<DomainSpec> {
        val list = ArrayList<DomainSpec>(4)
        if (!api.isNullOrEmpty()) list.add(DomainSpec(api, false))
        if (!global.isNullOrEmpty()) list.add(DomainSpec(global, false))
        if (!primary.isNullOrEmpty()) list.add(DomainSpec(primary, false))
        if (!secondary.isNullOrEmpty()) list.add(DomainSpec(secondary, true)) // secondary 的 IP 使用空字符串
        return list
    }

    /**
     * Each key of data.list becomes "<key>.<primary domain>": key "pay" with primary domain "x.y"
     * gives "pay.x.y". The result, even an empty list after an error, is cached per flag and never
     * rebuilt.
     */
    private fun buildFixedHosts(isShangdii: Boolean): List<String> {
        fixedHostsCache[isShangdii]?.let { return it }
        return try {
            val dnsData = AppNcNativeApi.getDnsData(isShangdii)
            val data = JSONObject(dnsData).optJSONObject("data")
            val dataList = data?.optJSONObject("list")
            if (dataList == null || dataList.length() == 0) {
                emptyList<String>()
            } else {
                val ncb = AppNcNativeApi.getPrimaryDomain(isShangdii)
                val list = ArrayList<String>(dataList.length())
                for (api in dataList.keys()) {
                    if (!api.isNullOrEmpty()) list.add("$api.$ncb")
                }
                list
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
            emptyList()
        }.also {
            fixedHostsCache[isShangdii] = it
            WelderexLogApi.dLog("[dns] buildFixedHosts(isShangdii=$isShangdii) -> ${it.size} hosts")
        }
    }

    /**
     * Turns the JSON's data.list into flat IpPriorityInfo rows, one per IP per domain spec. Any
     * exception stops parsing and returns the rows built so far.
     */
    private fun parseDnsData(
        context: Context,
        isShangDii: Boolean,
        dnsListJson: String?,
        usePubProd: Boolean
    ): List<IpPriorityInfo> {
        val iplist = ArrayList<IpPriorityInfo>()
        try {
            // Passed JSON wins; otherwise built-in data is used only when usePubProd is true.
            val raw = dnsListJson ?: if (usePubProd) AppNcNativeApi.getDnsData(isShangDii) else null
            if (raw.isNullOrEmpty()) {
                WelderexLogApi.error(tag, "[dns] parseDnsData() failed, dnsData is null")
                return iplist
            }

            val data = JSONObject(raw).optJSONObject("data")
            if (data == null) {
                WelderexLogApi.eLog("[dns] parseDnsData() failed, data is null")
                return iplist
            }

            val ver = data.optString("ver")
            val ncpis = AppNcNativeApi.getPrimaryDomain(isShangDii)
            val segip = AppNcNativeApi.getSecondaryDomain(isShangDii)
            val pushGlobal = data.optString("push").takeIf { it.isNotEmpty() }
            // Primary or secondary equal to the global push is dropped, so one domain isn't
            // emitted twice per IP.
            val primaryEffective = if (pushGlobal == ncpis) null else ncpis
            val secondaryEffective = if (pushGlobal == segip) null else segip

            val globalHost = data.optString("host").takeIf { it.isNotEmpty() }
            val list = data.optJSONObject("list")
            if (list == null || list.length() == 0) {
                WelderexLogApi.dLog("[dns] parseDnsData() ver=$ver list is empty")
                return iplist
            }

            // The version is saved once the list is known non-empty but before items are parsed,
            // so a later exception leaves the new version stored.
            DnsDataStore.saveVer(context, ver)

            for (api in list.keys()) {
                val item = list.optJSONObject(api) ?: continue
                val ipv6Array = item.optJSONArray("v6")
                val ipv4Array = item.optJSONArray("v4")
                var apiPush = item.optString("push").takeIf { it.isNotEmpty() }
                // A per-api push equal to the global push is dropped, as the global one already
                // covers it.
                if (apiPush == pushGlobal) apiPush = null
                // Host precedence: the item's own host, then its push domain, then the global
                // host.
                val apiHost = item.optString("host").takeIf { it.isNotEmpty() }
                    ?: (apiPush ?: globalHost)
                val specs = buildDomainSpecs(apiPush, pushGlobal, primaryEffective, secondaryEffective)

                // Two IPv4 addresses and three specs give six rows; rows from a secondary spec
                // have ip "".
                fun pushEntries(arr: JSONArray?, isIpv6: Boolean) {
                    if (arr == null || arr.length() == 0) {
                        // 没有 IP 时，仅为 api 自身的 push 域名生成一条空 ip
                        if (apiPush.isNullOrEmpty()) return
                        val info = IpPriorityInfo()
                        info.api = api
                        info.host = apiHost
                        info.domain = apiPush
                        info.ip = ""
                        iplist.add(info)
                        return
                    }
                    for (i in 0 until arr.length()) {
                        val ipStr = arr.optString(i)
                        for (spec in specs) {
                            val info = IpPriorityInfo()
                            info.api = api
                            info.host = apiHost
                            info.domain = spec.domain
                            info.ip = if (spec.useEmptyIp) "" else ipStr
                            info.ipVersion = if (isIpv6) 1 else 0
                            iplist.add(info)
                        }
                    }
                }

                // For each api, IPv4 rows are added before IPv6 rows.
                pushEntries(ipv4Array, false)
                pushEntries(ipv6Array, true)
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
        return iplist
    }

    fun getHostByApi(api: String): String? { return DnsIpCache.getPreferredHost(api) }

    /**
     * Before startWelderexHttpDnsService, or once the context is collected, null is passed to
     * DnsDataStore.
     */
    fun getPublicIp(): String { return DnsDataStore.getClientIp(contextRef?.get()) }

    fun setPublicIp(clientIp: String) { DnsDataStore.setClientIp(contextRef?.get(), clientIp) }
}
