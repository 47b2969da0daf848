package com.welderex.framework.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServerRule

/** The call-limit check; its count lives for the process, so this class runs alone in its JVM. */
@RunWith(RobolectricTestRunner::class)
class ApiCallLimitTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theClientIdIsFetchedAtMostTenTimes() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        repeat(10) {
            WelderexAppEnvApi.setClientId("")
            assertNotNull(WelderexAppRequestApi.getCid())
        }
        WelderexAppEnvApi.setClientId("")
        assertNull(WelderexAppRequestApi.getCid())
        assertEquals(10, rule.server.requests.size)
    }
}
