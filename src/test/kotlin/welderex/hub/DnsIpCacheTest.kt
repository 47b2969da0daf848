/*
 * Feeds IpPriorityInfo rows into DnsIpCache and reads them back by api plus domain or host. The
 * cache is initialised and cleared before each test. The tests check how addresses split into IPv4
 * and IPv6 lists, which host is preferred, and which names are known. They also check that a row
 * with an empty ip adds its names but no address. A final test shows local data (isRemote false)
 * does not replace stored rows, while remote data does.
 */
package welderex.hub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DnsIpCacheTest {

    /**
     * ipVersion 0, the default, puts an address in the first (IPv4) list; 1 puts it in the second
     * (IPv6) list.
     */
    private fun row(api: String, domain: String, host: String, ip: String, ipVersion: Int = 0) =
        IpPriorityInfo().also {
            it.api = api
            it.domain = domain
            it.host = host
            it.ip = ip
            it.ipVersion = ipVersion
        }

    @Before
    fun setUp() {
        DnsIpCache.init(RuntimeEnvironment.getApplication())
        // The cache is a process-wide object, so rows left by an earlier test would leak into the
        // next without this clear.
        DnsIpCache.clear()
    }

    @Test
    fun keepsStoredRowsAndReturnsThemByDomainAndHost() {
        DnsIpCache.initIpPriorityData(
            listOf(
                row("api", "d.example", "h1.example", "1.1.1.1"),
                row("api", "d.example", "h1.example", "::1", ipVersion = 1),
                row("api", "d.example", "h2.example", "2.2.2.2"),
                row("push", "p.example", "h3.example", "")
            ),
            isRemote = true
        )

        assertEquals(
            DnsIpCache.DnsIpSnapshot(listOf("1.1.1.1", "2.2.2.2"), listOf("::1")),
            DnsIpCache.getSnapshot("api", "d.example")
        )
        // The third argument selects IPv6 addresses, so only ::1 comes back for h1.example.
        assertEquals(listOf("::1"), DnsIpCache.getIps("api", "h1.example", true))
        assertEquals(listOf("2.2.2.2"), DnsIpCache.getIps("api", "h2.example", false))
        // For "api" the preferred host is h1.example, the host of the first row given.
        assertEquals("h1.example", DnsIpCache.getPreferredHost("api"))
        assertTrue(DnsIpCache.getKnownHosts().containsAll(listOf("d.example", "p.example", "h3.example")))
        assertTrue(DnsIpCache.getSnapshot("push", "p.example").isEmpty())
    }

    @Test
    fun localDataDoesNotOverwriteStoredRowsButRemoteDataDoes() {
        DnsIpCache.initIpPriorityData(listOf(row("api", "d.example", "h.example", "1.1.1.1")), isRemote = true)

        DnsIpCache.initIpPriorityData(listOf(row("api", "d.example", "h.example", "9.9.9.9")), isRemote = false)
        assertEquals(listOf("1.1.1.1"), DnsIpCache.getIps("api", "d.example", false))

        DnsIpCache.initIpPriorityData(listOf(row("api", "d.example", "h.example", "9.9.9.9")), isRemote = true)
        assertEquals(listOf("9.9.9.9"), DnsIpCache.getIps("api", "d.example", false))
    }
}
