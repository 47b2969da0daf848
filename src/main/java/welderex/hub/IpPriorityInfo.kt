package welderex.hub

/**
 * One row of the DNS IP priority table: the api label, the domain and host it serves, one ip and
 * its family (ipVersion 1 = IPv6, 0 = IPv4). An entry with an empty ip only names its domain and host.
 */
class IpPriorityInfo {
    var api: String? = null
    var domain: String? = null
    var host: String? = null
    var ip: String? = null
    var ipVersion: Int = 0

    override fun toString(): String =
        "IpPriorityInfo(api=$api, domain=$domain, host=$host, ip=$ip, ipVersion=$ipVersion)"
}
