// Stands in for com.alibaba.sdk.android.httpdns.HTTPDNSResult of the Aliyun HttpDNS SDK, which is not
// served here: the addresses found for one host.
package com.alibaba.sdk.android.httpdns

class HTTPDNSResult(
    val host: String,
    /** IPv4 addresses as text; empty when none were found or none were asked for. */
    val ips: Array<String>,
    /** IPv6 addresses as text; empty when none were found or none were asked for. */
    val ipv6s: Array<String>
) {
    override fun toString(): String =
        "HTTPDNSResult(host=$host, ips=${ips.contentToString()}, ipv6s=${ipv6s.contentToString()})"
}
