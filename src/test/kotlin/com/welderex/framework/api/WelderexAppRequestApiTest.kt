/*
 * Calls WelderexAppRequestApi directly against the rule's test server and checks both what the app
 * stores and what the server recorded. The jobs covered are the client id, the DNS table, feedback
 * sent from the form with its reply, and the error bean when the server is gone. Each test starts
 * with an empty client id. Every test except the first agrees to the protocol before any request;
 * the first shows that, before the agreement, nothing is sent.
 */
package com.welderex.framework.api

import android.view.View
import android.widget.EditText
import cn.telleto.android.digitize.activity.MainActivity
import cn.telleto.android.digitize.app.DigitizeApplication
import com.welderex.policy.api.WelderexUserPolicyApi
import com.welderex.policy.ui.UserFeedBackActivity
import com.welderex.request.api.WelderexRequestDns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RuntimeEnvironment
import standin.StandInServerRule
import welderex.hub.R
import java.net.InetAddress

/** The app's online jobs through its request API, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WelderexAppRequestApiTest {
    @get:Rule
    val rule = StandInServerRule()
    private val server get() = rule.server

    /** The app keeps its settings in process-wide objects: each test starts without a client id. */
    @Before
    fun freshInstall() = WelderexAppEnvApi.setClientId("")

    @Test
    fun theClientIdIsFetchedAndStoredOnlyAfterTheAgreement() {
        // Before the agreement getCid returns null and the server records no request.
        assertNull(WelderexAppRequestApi.getCid())
        assertTrue(server.requests.isEmpty())

        WelderexAppEnvApi.doAgreeWelderexProtocol()
        val cid = WelderexAppRequestApi.getCid()
        assertFalse(cid.isNullOrEmpty())
        assertEquals(cid, WelderexAppEnvApi.clientId)
        // A second call returns the stored id without a new request, so exactly one getcid request
        // is recorded.
        assertEquals(cid, WelderexAppRequestApi.getCid())
        assertEquals(listOf("uc/getcid.php"), server.requests)
    }

    @Test
    fun theDnsTableUpdateLetsTheAppResolveTheServersDomains() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        WelderexAppRequestApi.dns()
        // After the table update the uc API maps to the server's host and pay.standin.test
        // resolves to loopback, so every request reaches the local server.
        assertEquals("standin.test", WelderexRequestDns.instance.getHostByApi("uc"))
        assertEquals(listOf(InetAddress.getLoopbackAddress()), WelderexRequestDns.instance.lookup("pay.standin.test"))
    }

    @Test
    fun theFeedbackFormSendsToTheServerAndItsReplyCountsAsUnread() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        // Run before the form opens so the launch's client is in place for the header checked
        // below.
        DigitizeApplication.getInstance().loadInitialData()
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        WelderexUserPolicyApi.showFeedbackPage(host)
        val form = Robolectric.buildActivity(UserFeedBackActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        form.findViewById<EditText>(R.id.feedback_input)!!.setText("The audio stops")
        form.findViewById<View>(R.id.feedback_submit)!!.performClick()
        // Up to 200 passes of 25 ms give the send about five seconds; passes after the form
        // finishes do nothing.
        repeat(200) { if (!form.isFinishing) { ShadowLooper.idleMainLooper(); Thread.sleep(25) } }
        assertTrue(form.isFinishing)
        // The user's own message does not count as unread.
        assertEquals(0, WelderexAppFeedbackApi.getNewMessageCount())
        // The launch's client adds the app's config to each request.
        assertEquals(WelderexAppEnvApi.atypeId.toString(), server.atypeHeaders["uc/feedback.php"])

        // The reply is filed under this install's client id; feedback() then fetches it, and the
        // unread count goes from 0 to 1.
        server.reply(WelderexAppEnvApi.clientId!!, "Fixed in the next version")
        assertTrue(WelderexAppRequestApi.feedback().isSuccess)
        assertEquals(1, WelderexAppFeedbackApi.getNewMessageCount())
    }

    @Test
    fun aFailedRequestGivesTheTextTheCodeNames() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        assertNotNull(WelderexAppRequestApi.getCid())
        // The client id is fetched before stopping the server, so the failure checked below comes
        // from the feedback request alone.
        server.stop()
        val bean = WelderexAppRequestApi.feedback("The audio stops")
        // For this failed request the bean's state is -17 and its msg is the app's request_failed
        // string.
        assertEquals(-17, bean.state)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.request_failed), bean.msg)
    }
}
