// Stands in for com.alibaba.sdk.android.httpdns.HttpDnsService of the Aliyun HttpDNS SDK, which is
// not served here. Lookups go to the system resolver (java.net.InetAddress); results are kept in
// memory for their TTL (as set by the configured TTL changer), without expiry for fixed-address
// hosts, and expired results are still handed out when the configuration allows it.
package com.alibaba.sdk.android.httpdns

import com.alibaba.sdk.android.httpdns.log.HttpDnsLog
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class HttpDnsService internal constructor(private val config: InitConfig) {

    private class Entry(val result: HTTPDNSResult, val expiresAt: Long) {
        fun isExpired(now: Long) = now >= expiresAt
    }

    private val cache = ConcurrentHashMap<String, Entry>()

    // keys with a background lookup under way, so one host is not queued twice
    private val refreshing = ConcurrentHashMap.newKeySet<String>()

    /** The signed-request clock of the SDK; the system resolver needs no signature. */
    fun setAuthCurrentTime(time: Long) = Unit

    /**
     * Fresh cached result, else a blocking lookup of at most the configured timeout; when that
     * fails, the expired result if allowed, else an empty result.
     */
    fun getHttpDnsResultForHostSync(host: String, type: RequestIpType): HTTPDNSResult {
        val entry = cache[key(host, type)]
        if (entry != null && !entry.isExpired(System.currentTimeMillis())) return entry.result
        return resolveWithTimeout(host, type)
            ?: entry?.result?.takeIf { config.enableExpiredIp }
            ?: empty(host)
    }

    /**
     * Cached result without waiting (an expired one only if allowed); a missing or expired entry
     * starts a background lookup, and meanwhile an empty result is returned.
     */
    fun getHttpDnsResultForHostSyncNonBlocking(host: String, type: RequestIpType): HTTPDNSResult {
        val entry = cache[key(host, type)]
        val expired = entry == null || entry.isExpired(System.currentTimeMillis())
        if (expired) refreshAsync(host, type)
        return when {
            entry == null -> empty(host)
            !expired || config.enableExpiredIp -> entry.result
            else -> empty(host)
        }
    }

    /** Runs [getHttpDnsResultForHostSync] in the background and hands the result to [callback]. */
    fun getHttpDnsResultForHostAsync(host: String, type: RequestIpType, callback: (HTTPDNSResult) -> Unit) {
        executor.execute { callback(getHttpDnsResultForHostSync(host, type)) }
    }

    private fun refreshAsync(host: String, type: RequestIpType) {
        val key = key(host, type)
        if (!refreshing.add(key)) return
        executor.execute {
            try {
                resolve(host, type)
            } finally {
                refreshing.remove(key)
            }
        }
    }

    private fun resolveWithTimeout(host: String, type: RequestIpType): HTTPDNSResult? {
        val future = executor.submit<HTTPDNSResult?> { resolve(host, type) }
        return try {
            future.get(config.timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            future.cancel(true)
            HttpDnsLog.log("lookup $host $type failed: $e")
            null
        }
    }

    /** Asks the system resolver and caches the addresses of the asked family; null if the host is unknown. */
    private fun resolve(host: String, type: RequestIpType): HTTPDNSResult? {
        val addresses = try {
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            HttpDnsLog.log("lookup $host $type failed: $e")
            return null
        }
        val result = if (type == RequestIpType.v6) {
            HTTPDNSResult(host, emptyArray(), addresses.filterIsInstance<Inet6Address>().mapNotNull { it.hostAddress }.toTypedArray())
        } else {
            HTTPDNSResult(host, addresses.filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }.toTypedArray(), emptyArray())
        }
        val expiresAt = if (host in config.fixedIpHosts) {
            Long.MAX_VALUE
        } else {
            val ttl = config.cacheTtlChanger?.invoke(host, type, DEFAULT_TTL_SECONDS) ?: DEFAULT_TTL_SECONDS
            System.currentTimeMillis() + ttl * 1000L
        }
        cache[key(host, type)] = Entry(result, expiresAt)
        HttpDnsLog.log("lookup $result")
        return result
    }

    private fun key(host: String, type: RequestIpType) = "${type.name}/$host"

    private fun empty(host: String) = HTTPDNSResult(host, emptyArray(), emptyArray())

    private companion object {
        // the system resolver does not report a TTL; this is the one handed to the TTL changer
        const val DEFAULT_TTL_SECONDS = 60

        val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "httpdns-lookup").apply { isDaemon = true }
        }
    }
}
