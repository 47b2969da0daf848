// Stands in for com.alibaba.sdk.android.httpdns.HttpDns of the Aliyun HttpDNS SDK, which is not
// served here: hands out one lookup service per account id.
package com.alibaba.sdk.android.httpdns

import java.util.concurrent.ConcurrentHashMap

object HttpDns {

    private val services = ConcurrentHashMap<String, HttpDnsService>()

    /** The service of [accountId], built with the configuration registered by [InitConfig.Builder.buildFor]. */
    @JvmStatic
    fun getService(accountId: String): HttpDnsService =
        services.computeIfAbsent(accountId) { HttpDnsService(InitConfig.forAccount(it)) }
}
