package com.welderex.account.repo.system

import android.content.Intent
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppBaseConstant

/**
 * The account module's login session as the rest of the app sees it.
 */
object AccountSession {

    /**
     * Tells the app that the logged-in account changed (e.g. a mobile was bound): the login
     * broadcast goes out again with whether somebody is logged in.
     */
    fun notifyAccountChanged() {
        val action = Intent(AppBaseConstant.LOGIN_ACTION)
        action.putExtra("user_is_login", WelderexAppAccountApi.isLogin)
        AppBaseApplication.application.sendBroadcast(action)
    }

    /** The WeChat app id and secret the WeChat login exchanges its code with. */
    val appId: String?
        get() = WelderexAppEnvApi.wxAppId

    val appSecret: String?
        get() = WelderexAppEnvApi.wxAppSecret

    /**
     * Receives a third-party authorization (open id, token, nickname, avatar) from the login
     * page of that party; null while no third-party login is under way.
     */
    private var authCallback: ((openId: String?, token: String?, nickname: String?, avatar: String?) -> Unit)? = null

    fun getAuthCallback(): ((openId: String?, token: String?, nickname: String?, avatar: String?) -> Unit)? = authCallback

    fun setAuthCallback(callback: ((openId: String?, token: String?, nickname: String?, avatar: String?) -> Unit)?) {
        authCallback = callback
    }
}
