/*
 * Checks RequestParser.requestAs against the rule's server. Before the agreement is recorded, it
 * returns null and sends nothing; after it, the reply is parsed into AppUpdateBean.
 */
package cn.telleto.android.digitize.network

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppUpdateBean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServerRule

@RunWith(RobolectricTestRunner::class)
class RequestParserTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theReplyIsParsedIntoTheAskedTypeOnlyAfterTheAgreement() {
        val url = AppUrlHelper.buildUrlWithDtype("datacenter.", "update.php?", WelderexAppEnvApi.getTs())
        assertNull(RequestParser.requestAs(AppUpdateBean::class.java, JSONObject(), url))
        // The server's request log stays empty, so no request was sent at all.
        assertEquals(emptyList<String>(), rule.server.requests)

        WelderexAppEnvApi.doAgreeWelderexProtocol()
        // The mall value set in the server's app config is what the parsed bean reports.
        rule.server.appConfig.put("mall", false)
        val cdata = JSONObject().put("cid", WelderexAppRequestApi.getCid())
        val bean = RequestParser.requestAs(AppUpdateBean::class.java, cdata, url)!!
        assertEquals(1, bean.state)
        assertEquals(false, bean.app!!.mall)
    }
}
