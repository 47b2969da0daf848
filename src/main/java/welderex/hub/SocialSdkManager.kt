package welderex.hub

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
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

    private var wbApi: IWBAPI? = null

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

    /** The Weibo client, made once. */
    @Synchronized
    fun getWbApi(): IWBAPI? {
        if (wbApi == null) {
            wbApi = WBAPIFactory.createWBAPI(AppBaseApplication.application)
        }
        return wbApi
    }
}
