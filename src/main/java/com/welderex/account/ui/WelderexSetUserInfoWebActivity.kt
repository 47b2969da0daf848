package com.welderex.account.ui

import android.widget.FrameLayout
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.web.view.WelderexWebView
import welderex.hub.PreferenceDelegate
import welderex.hub.R

/**
 * 编辑资料: the user center's web page for the nickname and avatar, served by the user center
 * server. Its script posts through [WelderexUserInfoWebInterface], which closes this page with
 * RESULT_OK once the avatar is done.
 */
class WelderexSetUserInfoWebActivity : AppBaseActivity() {

    companion object {
        private const val PAGE = "setinfo.html"
    }

    private var webView: WelderexWebView? = null

    override fun getLayoutId(): Int = R.layout.activity_welderex_set_user_info

    override fun initView() {
        val bridge = WelderexUserInfoWebInterface(this)
        webView = WelderexWebView(this, bridge, null).also {
            bridge.webView = it
            requireViewById<FrameLayout>(R.id.web_container).addView(it)
        }
    }

    override fun initData() {
        val env by PreferenceDelegate("0009", "")
        AppUrlHelper.buildHostUrl("uc.", env, null)?.let { webView?.loadUrl(it + PAGE) }
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
