// Stands in for com.alibaba.sdk.android.httpdns.InitConfig of the Aliyun HttpDNS SDK, which is not
// served here. The stand-in resolves through the system resolver, so of the settings only the
// lookup timeout, the use of expired addresses, the TTL changer and the fixed-address hosts take
// effect; the others are accepted for the callers and have nothing to act on.
package com.alibaba.sdk.android.httpdns

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class InitConfig private constructor(builder: Builder) {

    internal val enableExpiredIp: Boolean = builder.enableExpiredIp
    internal val timeoutMillis: Int = builder.timeoutMillis
    internal val cacheTtlChanger: ((String, RequestIpType?, Int) -> Int)? = builder.cacheTtlChanger
    internal val fixedIpHosts: Set<String> = builder.fixedIpHosts

    class Builder {
        internal var enableExpiredIp = false
        internal var timeoutMillis = DEFAULT_TIMEOUT_MILLIS
        internal var cacheTtlChanger: ((String, RequestIpType?, Int) -> Int)? = null
        internal var fixedIpHosts: Set<String> = emptySet()

        fun setContext(context: Context): Builder = this

        fun setPreResolveAfterNetworkChanged(enable: Boolean): Builder = this

        fun setEnableHttps(enable: Boolean): Builder = this

        fun setEnableCacheIp(enable: Boolean): Builder = this

        /** Lets lookups return addresses whose TTL has run out (they are refreshed in the background). */
        fun setEnableExpiredIp(enable: Boolean): Builder = apply { enableExpiredIp = enable }

        fun setSecretKey(secretKey: String): Builder = this

        /** Longest wait of a blocking lookup, in milliseconds. */
        fun setTimeout(timeoutMillis: Int): Builder = apply { this.timeoutMillis = timeoutMillis }

        /** Gives the TTL (seconds) to keep a result, from the host, the family and the resolver's TTL. */
        fun configCacheTtlChanger(changer: (String, RequestIpType?, Int) -> Int): Builder =
            apply { cacheTtlChanger = changer }

        /** Hosts whose addresses do not change: once found they are kept without expiry. */
        fun configHostWithFixedIp(hosts: List<String>): Builder = apply { fixedIpHosts = hosts.toSet() }

        /** Registers this configuration for the account; [HttpDns.getService] with the same id uses it. */
        fun buildFor(accountId: String) {
            configs[accountId] = InitConfig(this)
        }
    }

    internal companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 2000

        private val configs = ConcurrentHashMap<String, InitConfig>()

        fun forAccount(accountId: String): InitConfig = configs[accountId] ?: InitConfig(Builder())
    }
}
