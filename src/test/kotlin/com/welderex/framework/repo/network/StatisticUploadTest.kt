/*
 * Issues a fresh client id, tracks one promotion event, and polls the server rule's app log until
 * records for that id appear. It checks the uploaded event name, and that the registration day
 * stored for the id equals today's date in yyyy-MM-dd format with a US locale.
 */
package com.welderex.framework.repo.network

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServerRule
import welderex.hub.PromotionTracker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's statistic records (promotion events) reach the server's log with the client's registration day. */
@RunWith(RobolectricTestRunner::class)
class StatisticUploadTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aTrackedEventIsUploadedWithTheDayTheClientIdWasIssued() {
        // The client id is cleared before the protocol is agreed to, and getCid must then return a
        // non-null id that keys the log lookups below.
        WelderexAppEnvApi.setClientId("")
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        val cid = WelderexAppRequestApi.getCid()!!

        PromotionTracker.getInstance().track("app_411")
        // Polling covers up to 200 rounds of 25 ms, about 5 seconds, and stops sleeping once
        // records exist.
        repeat(200) { if (rule.server.appLog.records(cid).isEmpty()) Thread.sleep(25) }

        assertEquals(listOf("app_411"), rule.server.appLog.records(cid).map { it.getString("event") })
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), rule.server.appLog.regTime(cid))
    }
}
