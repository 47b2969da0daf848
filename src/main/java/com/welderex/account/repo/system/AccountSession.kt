package com.welderex.account.repo.system

import android.content.Intent
import com.welderex.framework.api.WelderexAppAccountApi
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
}
