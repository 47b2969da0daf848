package com.welderex.account.ui

import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.welderex.account.repo.system.AccountSession
import com.welderex.framework.api.WelderexAppShareApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import welderex.hub.R
import welderex.hub.SocialSdkManager

/**
 * Starts a third-party login (extra "extra_other_login_channel": "wechat", "qq" or "weibo") in
 * the channel's app. WeChat gets an authorization request, which it answers to the app's WeChat
 * entry; Weibo authorizes on its own page, whose account then binds a mobile to log in; a channel
 * whose app is not on the device is refused with a toast and the page closes.
 */
class WelderexOtherLoginActivity : androidx.appcompat.app.AppCompatActivity() {

    companion object {
        const val EXTRA_CHANNEL = "extra_other_login_channel"
        private const val TAG = "WelderexOtherLoginActivity"

        /**
         * A Weibo account logs in through the mobile it binds: the bind page logs in the account of
         * that mobile (or a new one) and binds the Weibo open id to it.
         */
        private fun bindMobileToLogIn(openId: String?, token: String?, nickname: String?, avatar: String?) {
            AccountSession.setAuthCallback(null)
            if (openId.isNullOrEmpty()) return
            val app = AppBaseApplication.application
            app.startActivity(
                Intent(app, WelderexBindMobileActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(WelderexBindMobileActivity.EXTRA_OPENID, openId)
                    .putExtra(WelderexBindMobileActivity.EXTRA_ACCOUNT_TYPE, 1)
                    .putExtra(WelderexBindMobileActivity.EXTRA_ACCOUNT_NAME, nickname)
                    .putExtra(WelderexBindMobileActivity.EXTRA_ACCOUNT_ICON, avatar)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val channel = intent.getStringExtra(EXTRA_CHANNEL).orEmpty()
        WelderexLogApi.nLog("$TAG->onCreate() channel=$channel")
        when (channel) {
            "wechat" -> if (WelderexAppShareApi.isShareChannelAvailable("wechat_friends")) {
                SocialSdkManager.getInstance().wxApi()?.sendReq(SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    state = "login"
                })
            } else {
                WelderexAppUiApi.showToast(getString(R.string.login_app_not_installed, getString(R.string.login_channel_wechat)))
            }
            "qq" -> refuse(R.string.login_channel_qq, "qq")
            "weibo" -> {
                AccountSession.setAuthCallback { openId, token, nickname, avatar -> bindMobileToLogIn(openId, token, nickname, avatar) }
                startActivity(Intent(this, SinaWeiboActivity::class.java))
            }
        }
        finish()
    }

    /** QQ logs in only through their apps' SDKs, which answer "not installed" here. */
    private fun refuse(channelName: Int, shareChannel: String) {
        if (!WelderexAppShareApi.isShareChannelAvailable(shareChannel)) {
            WelderexAppUiApi.showToast(getString(R.string.login_app_not_installed, getString(channelName)))
        }
    }
}
