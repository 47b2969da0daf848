// Stands in for com.alibaba.sdk.android.httpdns.log.HttpDnsLog of the Aliyun HttpDNS SDK, which is
// not served here: passes the lookup service's log lines to a logger while logging is enabled.
package com.alibaba.sdk.android.httpdns.log

object HttpDnsLog {

    @Volatile
    private var enabled = false

    @Volatile
    private var logger: ((String) -> Unit)? = null

    @JvmStatic
    fun enable(enable: Boolean) {
        enabled = enable
    }

    @JvmStatic
    fun setLogger(logger: (String) -> Unit) {
        this.logger = logger
    }

    internal fun log(message: String) {
        if (enabled) logger?.invoke(message)
    }
}
