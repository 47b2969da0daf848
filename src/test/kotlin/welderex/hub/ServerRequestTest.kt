/*
 * Checks that ServerRequest.requestUiCollection sends the user's role, stage and grade under the
 * client id. It also checks that empty values are left out, and that without a client id a network
 * error is answered and nothing is sent. The rule's server records, for each client id, what was
 * collected and which paths were requested.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServerRule

@RunWith(RobolectricTestRunner::class)
class ServerRequestTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theUsersRoleStageAndGradeReachTheServer() {
        // Agreeing to the protocol lets a client id be issued, which the request needs.
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        val reply = ServerRequest.requestUiCollection("parent", "primary", "3")
        // State 1 is what the reply carries here once the server has taken the data.
        assertEquals(1, reply.state)
        // The collected fields are looked up by the client id the request was sent with.
        val info = rule.server.uiCollection.collected(WelderexAppRequestApi.getCid()!!)!!
        assertEquals("parent", info.getString("role"))
        assertEquals("primary", info.getString("kid_educational_stage"))
        assertEquals("3", info.getString("grade"))

        // An empty stage or grade is left out.
        ServerRequest.requestUiCollection("teacher", "", null)
        // This is read again after the second call. The stored fields are now only the second
        // call's, so the earlier stage and grade are gone, not merged.
        val second = rule.server.uiCollection.collected(WelderexAppRequestApi.getCid()!!)!!
        assertEquals("teacher", second.getString("role"))
        assertFalse(second.has("kid_educational_stage") || second.has("grade"))
    }

    @Test
    fun withoutAClientIdNothingIsSentAndTheNetworkErrorIsAnswered() {
        // Before the user agrees to the policy no client id is issued.
        val reply = ServerRequest.requestUiCollection("parent")
        // -17 is the state given when the request is not made; its message is the app's
        // network_error string.
        assertEquals(-17, reply.state)
        assertEquals(RuntimeEnvironment.getApplication().getString(cn.telleto.android.digitize.sw_scjscd_10033.R.string.network_error), reply.msg)
        // The path is missing from the server's request log, so nothing was sent.
        assertFalse(rule.server.requests.contains("uc/ui_collection.php"))
    }
}
