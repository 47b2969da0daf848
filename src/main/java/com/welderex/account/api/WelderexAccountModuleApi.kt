package com.welderex.account.api

import android.app.Activity
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.log.api.WelderexLogApi
import welderex.hub.R

/**
 * What the app calls on the account module.
 */
class WelderexAccountModuleApi {
    companion object {
        private const val TAG = "WelderexAccountModuleApi"

        /**
         * Checks the logged-in session against the server by renewing it (a successful renew stores
         * the new auth). When the server answers that the check failed, the token is out of date or
         * the user must log in again, the user is logged out on this device and [activity] asks to
         * log in again. Any other answer, including -17 (no usable response), changes nothing.
         * Nothing is sent when nobody is logged in.
         */
        fun checkAccountStatus(activity: Activity) {
            if (!WelderexAppAccountApi.isLogin) return
            WelderexAppThreadApi.executeTask {
                val state = WelderexAppRequestApi.renew().state
                WelderexLogApi.nLog("$TAG->checkAccountStatus() state=$state")
                if (state != AppAccountInfo.LOGIN_STATUS_CHECK_FAIL &&
                    state != AppAccountInfo.LOGIN_STATUS_OUT_DATA &&
                    state != AppAccountInfo.LOGIN_STATUS_RELOGIN
                ) {
                    return@executeTask
                }
                WelderexAppAccountApi.quitCurrentAccount()
                WelderexAppThreadApi.executeUiTask {
                    WelderexAppUiApi.showWelderexCommonDialog(
                        activity,
                        activity.getString(R.string.login_tip_title),
                        activity.getString(R.string.account_status_invalid),
                        activity.getString(R.string.login_tip_positive),
                        { AppBaseApplication.application.openWelderexAccountModule(activity) },
                        activity.getString(R.string.login_tip_negative),
                        { }
                    )
                }
            }
        }
    }
}
