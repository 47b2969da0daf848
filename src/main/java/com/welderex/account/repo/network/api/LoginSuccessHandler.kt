/*
 * Finishes a successful login. It saves the login data, syncs or refreshes the user, and copies
 * payment and membership state from the verify response into WelderexAppAuthApi. It then
 * broadcasts the login and flushes statistics, hands a SyncAppDataAction to the thread API, and
 * tracks at most one promotion event. It returns a new AccountLoginBean with state 1, not the
 * loginBean it was given.
 */
package com.welderex.account.repo.network.api

import android.content.Intent
import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.account.repo.network.pojo.AccountUserBean
import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.framework.repo.network.pojo.VerifyRequestBean
import welderex.hub.AppStatisticsManager
import welderex.hub.LoginCallback
import welderex.hub.LoginCredential
import welderex.hub.PreferenceDelegate
import welderex.hub.PromotionTracker
import welderex.hub.SyncReporter
import welderex.hub.StringPreferenceKey

class LoginSuccessHandler(
    private val loginBean: AccountLoginBean,
    private val loginType: Int,
    private val mobile: String?,
    private val email: String?,
    private val openId: String?,
    private val account: String?,
    private val user: AccountUserBean?,
    private val callback: LoginCallback?,
    private val credential: LoginCredential?,
    private val password: String?,
    private val verifyBean: VerifyRequestBean,
    private val vcode: String?
) : Function0<AccountLoginBean> {

    override operator fun invoke(): AccountLoginBean {
        AccountLoginHelper.saveLoginInfo(
            loginBean,
            loginType,
            mobile,
            email,
            password,
            openId
        )
        // Without a user object, the login user info is requested again; with one, it is synced
        // directly.
        if (user == null) {
            AccountRequestApi.updateLoginUserInfo()
        } else {
            AccountRequestApi.syncUserInfo(user)
        }

        callback?.let { c ->
            val loginNewType = when {
                credential != null -> {
                    val list = credential.getCode()
                    if (list.isNullOrEmpty()) 2 else 3
                }

                password.isNullOrEmpty() -> 1
                else -> 0
            }

            PreferenceDelegate.put("0019", loginNewType)
        }

        verifyBean.sdata?.let { data ->
            val cArray = ArrayList<Any?>()
            for (value in data.values) {
                cArray.add(value)
            }
            SyncReporter.report(cArray)
        }

        // Missing verify fields are passed as false, 0 or an empty string, never as null.
        StringPreferenceKey.put(0, "1204", verifyBean.upcouponLimit ?: false)

        WelderexAppAuthApi.setUserPaymentSignStatus(verifyBean.signstatus ?: 0)
        WelderexAppAuthApi.setUserPaymentSignType(verifyBean.signtype ?: 0)
        WelderexAppAuthApi.setUserPaymentUpcouponCert(verifyBean.upcouponCert ?: "")
        WelderexAppAuthApi.setUserPaymentUnlimitedCert(verifyBean.unlimitedCert ?: "")
        WelderexAppAuthApi.setUserUnlimitedCertLastTs(verifyBean.unlimitedCertlastts ?: "")

        // These three fields are passed through as they come, null included.
        WelderexAppAuthApi.setUserLegacyDictionaryAuth(verifyBean.upcouponCertList)

        WelderexAppAuthApi.setOneYearMembershipFromBookScan(verifyBean.oneYearMembership ?: false)
        // 限购商品购买记录
        WelderexAppAuthApi.setLimitedPurchaseQuantityList(verifyBean.hadbuyquantityList)
        WelderexAppAuthApi.setComposeMaxTimes(verifyBean.composeMaxtimes)

        // 更新登录状态并发送广播
        val action = Intent(AppBaseConstant.LOGIN_ACTION)
        action.putExtra("user_is_login", true)
        AppBaseApplication.application.sendBroadcast(action)

        // 刷新事件追踪
        AppStatisticsManager.getInstance().flush()

        // The task gets the original callback and loginBean and is queued only after the broadcast
        // and the flush.
        WelderexAppThreadApi.executeTask(SyncAppDataAction(callback, loginBean))

        // Only the first matching branch fires: account comes first, then openId, then mobile with
        // password, then vcode. With none of them set, no event is tracked.
        when {
            !account.isNullOrEmpty() -> {
                // For example, loginType 2 tracks app_413_wx, while an unlisted loginType leaves
                // the suffix empty, giving app_413_.
                val accountType = when (loginType) {
                    0 -> "qq"
                    1 -> "sinaw"
                    2 -> "wx"
                    3 -> "huawei"
                    7 -> "honor"
                    else -> ""
                }
                PromotionTracker.getInstance().track("app_413_$accountType")
            }

            !openId.isNullOrEmpty() -> {
                PromotionTracker.getInstance().track("app_412")
            }

            !mobile.isNullOrEmpty() && !password.isNullOrEmpty() -> {
                PromotionTracker.getInstance().track("app_411")
            }

            !vcode.isNullOrEmpty() -> {
                PromotionTracker.getInstance().track("app_410")
            }
        }

        return AccountLoginBean().apply {
            state = 1
        }
    }
}
