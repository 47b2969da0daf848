/*
 * Sets the test server's clock one hour ahead (3_600_000 ms), so the first client-id request
 * carries a local time an hour behind the server's. Two identical paths in the request log show
 * exactly one retry. After it, getTs must be within one second of the server's nowSeconds.
 */
package com.welderex.framework.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServerRule
import kotlin.math.abs

/** The server time sync; it moves the app's clock for the process, so this class runs alone. */
@RunWith(RobolectricTestRunner::class)
class ServerTimeSyncTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aRequestRefusedForTheLocalTimeIsSentAgainAtTheServerTime() {
        val server = rule.server
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        server.clockOffsetMillis = 3_600_000L
        assertNotNull(WelderexAppRequestApi.getCid())
        assertEquals(listOf("uc/getcid.php", "uc/getcid.php"), server.requests)
        assertTrue(abs(WelderexAppEnvApi.getTs().toLong() - server.nowSeconds()) <= 1)
    }
}
