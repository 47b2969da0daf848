package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.account.repo.network.pojo.AccountUserBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.VerifyRequestBean
import welderex.hub.AccountProfileInfo
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import welderex.hub.RequestGuard
import welderex.hub.SettingStore

class AccountRequestApi {
    companion object {
        @JvmStatic
        val baseUrl: String by lazy { AccountRequestApiTag() }
        /**
         * 将关键数据展平到AppAccountInfo
         */
        private fun syncUserInfo(userBean: AccountUserBean): AppBaseRequestBean {
            // Only a successful response with a ui block is flattened; anything else goes back to
            // the caller unchanged.
            if (userBean.state == 1 && userBean.ui != null) {
                // If no user is logged in, every assignment is skipped by the safe calls, but
                // saveUserInfo still receives null.
                val userInfoInner: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                // Empty or null server fields never overwrite stored values, so a partial response
                // keeps earlier data.
                if (!userBean.ui?.mob.isNullOrEmpty())
                    userInfoInner?.mobile = userBean.ui?.mob
                if (!userBean.ui?.head.isNullOrEmpty())
                    userInfoInner?.iconUrl = userBean.ui?.head
                if (!userBean.ui?.email.isNullOrEmpty())
                    userInfoInner?.email = userBean.ui?.email
                if (!userBean.ui?.name.isNullOrEmpty())
                    userInfoInner?.name = userBean.ui?.name
                // Runs after the merge, so a mobile stored earlier still wins: server mobile
                // empty, stored mobile set, username stays the mobile; with no mobile at all it
                // falls back to email.
                userInfoInner?.username = if (!userInfoInner?.mobile.isNullOrEmpty()) userInfoInner?.mobile else userInfoInner?.email
                if (!userBean.ui?.nickname.isNullOrEmpty())
                    userInfoInner?.nickname = userBean.ui?.nickname
                if (!userBean.ui?.gender.isNullOrEmpty())
                    userInfoInner?.gender = userBean.ui?.gender
                if (!userBean.ui?.birth.isNullOrEmpty())
                    userInfoInner?.birth = userBean.ui?.birth
                if (!userBean.ui?.grade.isNullOrEmpty())
                    userInfoInner?.grade = userBean.ui?.grade
                if (!userBean.ui?.province.isNullOrEmpty())
                    userInfoInner?.province = userBean.ui?.province
                if (!userBean.ui?.city.isNullOrEmpty())
                    userInfoInner?.city = userBean.ui?.city
                if (!userBean.ui?.district.isNullOrEmpty())
                    userInfoInner?.district = userBean.ui?.district
                if (!userBean.ui?.school.isNullOrEmpty())
                    userInfoInner?.school = userBean.ui?.school
                if (!userBean.ui?.education.isNullOrEmpty())
                    userInfoInner?.education = userBean.ui?.education
                if (!userBean.ui?.created.isNullOrEmpty())
                    // The creation value is keyed per uid, so accounts do not share it.
                    PreferenceDelegate.putValue("00682_" + WelderexAppAccountApi.currentLoginUserUid, userBean.ui?.created ?: "")
                if (userBean.ui?.thirdpart != null && userBean.ui?.thirdpart!!.isNotEmpty())
                    userInfoInner?.thirdpart = WelderexAppJsonApi.toJson(userBean.ui?.thirdpart)
                // Unlike the other fields, haspwd is copied even when the server sends its
                // default.
                userInfoInner?.haspwd = userBean.ui!!.haspwd
                WelderexAppAccountApi.saveUserInfo(userInfoInner)
                SettingStore.putString(0, "1208", userBean.ui!!.schoolicon ?: "")
                return AppBaseRequestBean(state = 1, msg = null)
            }
            return userBean
        }

        private fun loginAndAuth(
            email: String?,
            emailCode: String?,
            mobile: String?,
            mobileCode: String?,
            sms: String?,
            orgid: Int,
            name: String?,
            password: String?,
            spuid: String?,
            spotoken: String?,
            requestGuard: RequestGuard?,
            profileInfo: AccountProfileInfo?,
        ): AccountLoginBean {
            // The endpoint switches to autobind when an SMS login value comes with an email or
            // password, or, without one, when a mobile code arrives with no mobile; every other
            // combination uses login.php.
            var authPart = "login.php?"
            if (sms.isNullOrEmpty().not()) {
                if (email.isNullOrEmpty().not() || password.isNullOrEmpty().not()) {
                    authPart = "autobind.php?"
                }
            } else {
                if (mobile.isNullOrEmpty() && mobileCode.isNullOrEmpty().not()) {
                    authPart = "autobind.php?"
                }
            }

            val loginResult: AccountLoginBean = requestGuard.runGuardedAlt {
                RetrofitPackApi.restPackApi
                    .appPostAccountAuth(
                        s_email = email,
                        s_email_code = emailCode,
                        s_mobile = mobile,
                        s_mobile_code = mobileCode,
                        s_login = sms,
                        s_part = authPart,
                        s_orgid = orgid,
                        s_name = name,
                        s_password = password,
                        s_spuid = spuid,
                        s_spotoken = spotoken
                    )
            }
            // Only state 1 continues to experience, verify, profile and save; any other state
            // returns the server bean, and state 6 first has its flash fields filled.
            if (loginResult.state == 1) {
                //成功
                if (WelderexAppEnvApi.isSupportAutoGetExperiencePeriod()) {
                    // Without a guard the experience call runs directly and its result is not
                    // saved; with one, requestLoginExperience also stores the order.
                    if (requestGuard == null) {
                        WelderexAppRequestApi.experience(
                            false,
                            s_uid = loginResult.user?.uid,
                            userInfo = loginResult.user?.auth
                        )
                    } else {
                        requestLoginExperience(loginBean = loginResult, requestGuard = requestGuard)
                    }
                }
                // Verification runs whatever the experience step returned; its state alone decides
                // between saving and -17.
                val authResult: VerifyRequestBean = requestGuard.runGuardedAlt {
                    //登录成功后校验AuthBean
                    VerifyRequestBean.convertVerifyRequestBean(
                        authBean = loginResult,
                        t_clientos = "android"
                    ).run { RetrofitPackApi.restPackApi.verify(this) }
                }
                //检查用户的头像等信息
                val profile = if (requestGuard != null && authResult.state == 1)
                    requestGuard.runGuardedAlt {
                        val uid = loginResult.user?.uid ?: String()
                        val auth = loginResult.user?.auth ?: String()
                        // A missing uid or auth yields a null profile instead of a request, which
                        // later skips the update.
                        if (uid.isEmpty() || auth.isEmpty()) null
                        else handleProfile(uid = uid, auth = auth)
                    } else null
                //update
                if (requestGuard != null && profile != null) {
                    // The update needs an id plus at least one of nickname or head; otherwise
                    // there is nothing to push.
                    if (profileInfo?.id
                            .isNullOrEmpty() == false && (profileInfo?.nickname
                            .isNullOrEmpty() == false || profileInfo?.head
                            .isNullOrEmpty() == false)
                    ) {
                        val update: AppBaseRequestBean = requestGuard.runGuardedAlt {
                            handleUpdate(
                                authBean = loginResult
                                , profileInfo = profileInfo
                            )
                        }
                        // On a successful update the fetched profile is patched in place, so
                        // handleLoginSuccess stores the new nickname and head.
                        if (update.state == 1) {
                            profile.ui?.let { ui ->
                                if (profileInfo?.nickname.isNullOrEmpty().not()) ui.nickname =
                                    profileInfo?.nickname
                                if (profileInfo?.head.isNullOrEmpty().not()) ui.head =
                                    profileInfo?.head
                            }
                        }
                    }
                }

                //save
                return if (authResult.state == 1) {
                    //登录成功
                    requestGuard.runGuarded {
                        handleLoginSuccess(
                            authBean = loginResult,
                            orgid = orgid,
                            inputEmail = email,
                            inputEmailCode = emailCode,
                            inputMobile = mobile,
                            sid = sms,
                            profileBean = profile,
                            requestGuard = requestGuard,
                            profileInfo = profileInfo,
                            inputMobileCode = mobileCode,
                            athBean = authResult,
                            t_platform = spuid
                        )
                    }
                } else {
                    // A failed verify discards loginResult and returns a fresh bean with state
                    // -17.
                    AccountLoginBean().apply {
                        state = -17
                        msg = AppBaseApplication.appContext.getString(R.string.N8)
                    }
                }
            } else if (loginResult.state == 6) {
                // For state 6 the ali-prefixed values are copied into the generic flash fields
                // that callers read.
                loginResult.flashmob = loginResult.aliflashmob
                loginResult.flashticket = loginResult.aliflashticket
            }
            return loginResult
        }

        private fun requestLoginExperience(loginBean: AccountLoginBean, requestGuard: RequestGuard) {
            // An empty uid or "0" skips the experience request.
            if (loginBean.user?.uid.isNullOrEmpty() == false) {
                if (loginBean.user?.uid != "0") {
                    val result: AppOrderInfo = requestGuard.runGuardedAlt {
                        WelderexAppRequestApi.experience(
                            checkIMEI = false,
                            s_uid = loginBean.user?.uid,
                            userInfo = loginBean.user?.auth,
                        )
                    }
                    // The order save goes through submitRetry instead of running inline.
                    requestGuard.submitRetry { WelderexAppAccountApi.saveOrderInfo(result) }
                }
            }
        }
    }
}
