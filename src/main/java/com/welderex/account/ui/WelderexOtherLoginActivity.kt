package com.welderex.account.ui

import android.os.Bundle
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppShareApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.log.api.WelderexLogApi
import welderex.hub.R

/**
 * Starts a third-party login (extra "extra_other_login_channel": "wechat", "qq" or "weibo") in
 * the channel's app. WeChat gets an authorization request, which it answers to the app's WeChat
 * entry; a channel whose app is not on the device is refused with a toast and the page closes.
 */
class WelderexOtherLoginActivity : androidx.appcompat.app.AppCompatActivity() {

    companion object {
        const val EXTRA_CHANNEL = "extra_other_login_channel"
        private const val TAG = "WelderexOtherLoginActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val channel = intent.getStringExtra(EXTRA_CHANNEL).orEmpty()
        WelderexLogApi.nLog("$TAG->onCreate() channel=$channel")
        when (channel) {
            "wechat" -> if (WelderexAppShareApi.isShareChannelAvailable("wechat_friends")) {
                val api = WXAPIFactory.createWXAPI(this, WelderexAppEnvApi.wxAppId, true)
                api.sendReq(SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    state = "login"
                })
            } else {
                WelderexAppUiApi.showToast(getString(R.string.login_app_not_installed, getString(R.string.login_channel_wechat)))
            }
            "qq" -> refuse(R.string.login_channel_qq, "qq")
            "weibo" -> refuse(R.string.login_channel_weibo, "sina_weibo")
        }
        finish()
    }

    /** QQ and Weibo log in only through their apps' SDKs, which answer "not installed" here. */
    private fun refuse(channelName: Int, shareChannel: String) {
        if (!WelderexAppShareApi.isShareChannelAvailable(shareChannel)) {
            WelderexAppUiApi.showToast(getString(R.string.login_app_not_installed, getString(channelName)))
        }
    }
}
