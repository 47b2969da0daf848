/*
 * Persists a login result: it first quits the current account, then copies the response user's uid
 * and auth plus the caller's credentials into an AppAccountInfo, saves it, and may store a refresh
 * deadline in preferences.
 */
package com.welderex.account.repo.network.api

import android.text.TextUtils
import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import welderex.hub.PreferenceDelegate

class AccountLoginHelper {

    companion object {

        fun saveLoginInfo(
            loginBean: AccountLoginBean,
            type: Int,
            mobile: String?,
            email: String?,
            password: String?,
            openid: String?
        ) {
            // Runs before the null check, so a response without a user still leaves no account
            // signed in and saves nothing.
            WelderexAppAccountApi.quitCurrentAccount()
            if (loginBean.user == null) return

            var apiAccountInfo = AppAccountInfo()
            apiAccountInfo.uid = loginBean.user!!.uid
            apiAccountInfo.auth = loginBean.user!!.auth
            apiAccountInfo.accountType = type
            apiAccountInfo.mobile = mobile
            apiAccountInfo.openid = openid
            apiAccountInfo.password = password
            apiAccountInfo.email = email
            // Null or empty mobile falls back to email; haspwd below is "1" only for a non-empty
            // password.
            apiAccountInfo.username = if (TextUtils.isEmpty(mobile)) email else mobile
            apiAccountInfo.loginTime = WelderexAppEnvApi.getTs()
            apiAccountInfo.haspwd = if (TextUtils.isEmpty(password)) "0" else "1"
            WelderexAppAccountApi.saveUserInfo(apiAccountInfo)

            // 刷新时间缓存赋值
            if (loginBean.user!!.refresh > 0) {
                PreferenceDelegate.put(
                    "0015", WelderexAppEnvApi.servertime + loginBean.user!!.refresh * 1000
                )
            }
        }
    }
}
