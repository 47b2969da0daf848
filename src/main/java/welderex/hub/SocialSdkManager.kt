package welderex.hub

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.sina.weibo.sdk.openapi.IWBAPI
import com.tencent.tauth.Tencent
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.base.AppBaseApplication

/**
 * The clients of the social platforms' SDKs, shared by sharing and login.
 */
class SocialSdkManager private constructor() {

    companion object {
        private val manager by lazy { SocialSdkManager() }

        @JvmStatic
        fun getInstance(): SocialSdkManager = manager
    }

    private var wxApi: IWXAPI? = null

    /**
     * The QQ client, registered with the app's QQ id by whoever holds it; null while none is, and
     * the QQ shares then report failure.
     */
    @Volatile
    var qqShareClient: Tencent? = null

    /** Registered once with the WeChat app id; null while no app id is stored. */
    @Synchronized
    fun wxApi(): IWXAPI? {
        val appId = WelderexAppEnvApi.wxAppId
        if (wxApi == null && appId.isNotEmpty()) {
            wxApi = WXAPIFactory.createWXAPI(AppBaseApplication.application, appId, true).apply {
                registerApp(appId)
            }
        }
        return wxApi
    }

    /**
     * The Weibo client, which the SDK lets authorize only once it is registered with the app's
     * Weibo key. No file holds one, so none is made and the Weibo login reports that it could not
     * start.
     */
    fun getWbApi(): IWBAPI? = null
}
