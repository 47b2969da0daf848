// Stands in for com.alibaba.sdk.android.httpdns.RequestIpType of the Aliyun HttpDNS SDK, which is not
// served here: the address family a lookup asks for.
package com.alibaba.sdk.android.httpdns

enum class RequestIpType {
    /** IPv4 addresses. */
    v4,

    /** IPv6 addresses. */
    v6
}
