/*
 * Wraps the account server's endpoints for login, password reset, account binding, city data and
 * profile updates; each call builds a JSON body, posts it and turns the reply into a state-coded
 * bean. Most calls share one pipeline, written as requestJsonBean, jsonBeanRequest and several
 * inline copies. The pipeline adds the logged-in uid, auth and mob when a real uid exists,
 * requires a client id, adds the common params and then the call's own fields, checks the call
 * limit and privacy consent, parses with Moshi, and calibrates the clock on state -1. Callers
 * treat state 1 as success and often get a fresh AppBaseRequestBean(1, null), while local failures
 * become state -17. Successful calls write back into the shared login record held by
 * WelderexAppAccountApi, and loginAndAuth chains login, verification, profile fetch and update
 * before handing off to LoginSuccessHandler.
 */
package com.welderex.account.repo.network.api

import android.text.TextUtils
import com.squareup.moshi.JsonAdapter
import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.account.repo.network.pojo.AccountOccupiedBean
import com.welderex.account.repo.network.pojo.AccountResetPwdBean
import com.welderex.account.repo.network.pojo.AccountThirdPartBindBean
import com.welderex.account.repo.network.pojo.AccountUserBean
import com.welderex.account.repo.network.pojo.AccountWxLoginBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.VerifyRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import welderex.hub.AccountProfileInfo
import welderex.hub.InputValidator
import welderex.hub.LoginBinding
import welderex.hub.LoginGuard
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import welderex.hub.RequestGuard
import welderex.hub.StringPreferenceKey

/**
 * 定义公用账号管理网络请求
 */
class AccountRequestApi private constructor() {
    /**
     * AccountRequestApi has a private constructor and no instance members, so every entry point
     * lives in this companion and is called on the class name.
     */
    companion object {
        /**
         * Evaluated once, on first read, and then cached for the life of the process; a null from
         * AccountRequestApiTag is stored as an empty string.
         */
        @JvmStatic
        val baseUrl: String by lazy { AccountRequestApiTag().orEmpty() }
        /**
         * 将关键数据展平到AppAccountInfo
         */
        internal fun syncUserInfo(userBean: AccountUserBean): AppBaseRequestBean {
            // Only a reply with state 1 and a non-null ui is merged. Any other reply is returned
            // unchanged, so the caller still sees the server's own state and msg.
            if (userBean.state == 1 && userBean.ui != null) {
                // Fields are merged into the stored login record rather than replacing it. Each ui
                // field overwrites the local value only when it is non-empty, so a reply that
                // omits nickname keeps the nickname already saved.
                val userInfoInner: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                if (!userBean.ui?.mob.isNullOrEmpty())
                    userInfoInner?.mobile = userBean.ui?.mob
                if (!userBean.ui?.head.isNullOrEmpty())
                    userInfoInner?.iconUrl = userBean.ui?.head
                if (!userBean.ui?.email.isNullOrEmpty())
                    userInfoInner?.email = userBean.ui?.email
                if (!userBean.ui?.name.isNullOrEmpty())
                    userInfoInner?.name = userBean.ui?.name
                // username is derived again after mobile and email have been merged: a non-empty
                // mobile wins, otherwise email is used. For example, a null mobile with email E
                // gives username E, even when the reply carried neither field.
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
                    // created is not kept on the account record but in a preference whose key is a
                    // fixed prefix plus the current login uid, so each uid gets its own entry.
                    PreferenceDelegate.put("00682_" + WelderexAppAccountApi.currentLoginUserUid, userBean.ui?.created ?: "")
                // thirdpart is stored as a JSON string produced by WelderexAppJsonApi; a null or
                // empty list leaves the stored value untouched.
                if (userBean.ui?.thirdpart != null && userBean.ui?.thirdpart!!.isNotEmpty())
                    userInfoInner?.thirdpart = WelderexAppJsonApi.toJson(userBean.ui?.thirdpart)
                // haspwd is copied without the emptiness check used for the other fields, so the
                // server's value always replaces the local one.
                userInfoInner?.haspwd = userBean.ui!!.haspwd
                // saveUserInfo receives the same instance read from getLoginUserInfo, after all
                // merges have been applied to it.
                WelderexAppAccountApi.saveUserInfo(userInfoInner)
                // schoolicon goes through StringPreferenceKey instead of the account record; a
                // null schoolicon is written as an empty string, which overwrites any earlier
                // value.
                StringPreferenceKey.put(0, "1208", userBean.ui!!.schoolicon ?: "")
                // The successful reply is replaced by a bare state-1 bean, so the caller does not
                // get the ui payload back and must read the merged values from the stored account.
                return AppBaseRequestBean(state = 1, msg = null)
            }
            return userBean
        }

        /**
         * Runs the whole login chain and returns the bean the caller should act on. It picks the
         * endpoint, logs in and then, on state 1, optionally requests the experience period,
         * verifies, fetches and possibly updates the profile, and hands everything to
         * LoginSuccessHandler. With a null requestGuard each step runs directly; with a guard, the
         * steps go through guardSafe and the last one goes through guardThrow.
         */
        private fun loginAndAuth(
            mobile: String?,
            email: String?,
            password: String?,
            vcode: String?,
            openId: String?,
            orgid: Int,
            account: String? = null,
            aliFlashToken: String? = null,
            flashMobile: String? = null,
            flashTicket: String? = null,
            requestGuard: RequestGuard? = null,
            profileInfo: AccountProfileInfo? = null,
        ): AccountLoginBean {
            // With an openId, autobind.php is used when a mobile or aliFlashToken is also given.
            // Without an openId, autobind.php is used for a code-only attempt (no password,
            // non-empty vcode). Example: openId null, password null and vcode "1234" gives
            // autobind.php; the same call with password "x" stays on login.php.
            var authPart = "login.php?"
            if (openId.isNullOrEmpty().not()) {
                if (mobile.isNullOrEmpty().not() || aliFlashToken.isNullOrEmpty().not()) {
                    authPart = "autobind.php?"
                }
            } else {
                if (password.isNullOrEmpty() && vcode.isNullOrEmpty().not()) {
                    authPart = "autobind.php?"
                }
            }

            // The endpoint name is passed inside a Ref.ObjectRef holder rather than as a plain
            // string. All credential values go to LoginResultProvider, and orgid is passed as
            // providerType.
            val loginResult: AccountLoginBean = guardSafe(requestGuard) {
                LoginResultProvider(
                    domainRef = Ref.ObjectRef<String>().apply { element = authPart },
                    openId = openId,
                    mobile = mobile,
                    vcode = vcode,
                    providerType = orgid,
                    password = password,
                    account = account,
                    email = email,
                    aliFlashToken = aliFlashToken,
                    flashMobile = flashMobile,
                    flashTicket = flashTicket
                )()
            }
            // Only state 1 continues the chain. State 6 is adjusted below, and every other state
            // is returned exactly as LoginResultProvider produced it.
            if (loginResult.state == 1) {
                //成功
                if (WelderexAppEnvApi.isSupportAutoGetExperiencePeriod()) {
                    if (requestGuard == null) {
                        LoginExperienceRequest(loginResult)()
                    } else {
                        requestLoginExperience(loginBean = loginResult, requestGuard = requestGuard)
                    }
                }
                // Verification runs whether or not the experience request happened, and its state
                // alone decides between the success handler and the -17 result further down.
                val authResult: VerifyRequestBean = guardSafe(requestGuard) {
                    //登录成功后校验AuthBean
                    VerifyRequestLoader(loginResult)()
                }
                //检查用户的头像等信息
                val profile = if (requestGuard != null && authResult.state == 1)
                    // The profile is fetched only when a guard exists and verification returned
                    // state 1. A login reply missing either uid or auth yields a null profile
                    // without any request.
                    guardSafe(requestGuard) {
                        val uid = loginResult.user?.uid ?: String()
                        val auth = loginResult.user?.auth ?: String()
                        if (uid.isEmpty() || auth.isEmpty()) null
                        else ProfileRequestTask(loginResult)()
                    } else null
                //update
                if (requestGuard != null && profile != null) {
                    // The profile update is attempted only when profileInfo has an id and at least
                    // one of nickname or head. For example, id "7" with only head set qualifies,
                    // while an empty id never does.
                    if (profileInfo?.id
                            .isNullOrEmpty() == false && (profileInfo?.nickname
                            .isNullOrEmpty() == false || profileInfo?.head
                            .isNullOrEmpty() == false)
                    ) {
                        val update: AppBaseRequestBean = guardSafe(requestGuard) {
                            UpdateInfoRequestTask(loginResult, profileInfo)()
                        }
                        // After a successful update, the fetched profile is patched locally with
                        // the non-empty values just sent, so LoginSuccessHandler sees them without
                        // a second fetch. A failed update leaves the fetched values unchanged.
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
                    guardThrow(requestGuard) {
                        // The handler receives every login input plus the verify bean and the
                        // profile, and its return value becomes loginAndAuth's result. With a
                        // guard, it runs through throwOnFailure rather than runSafely.
                        LoginSuccessHandler(
                            loginBean = loginResult,
                            loginType = orgid,
                            mobile = mobile,
                            email = email,
                            openId = openId,
                            account = account,
                            user = profile,
                            callback = requestGuard,
                            credential = profileInfo,
                            password = password,
                            verifyBean = authResult,
                            vcode = vcode
                        )()
                    }
                } else {
                    // Verification did not return state 1: a new bean with state -17 and the
                    // R.string.N8 text replaces the login reply, so the caller does not receive
                    // the login user data.
                    AccountLoginBean().apply {
                        state = -17
                        msg = AppBaseApplication.application.getString(R.string.N8)
                    }
                }
            } else if (loginResult.state == 6) {
                // For state 6 the values arrive in the aliflash fields; they are copied into
                // flashmob and flashticket so callers read a single pair of fields.
                loginResult.flashmob = loginResult.aliflashmob
                loginResult.flashticket = loginResult.aliflashticket
            }
            return loginResult
        }

        /**
         * Requests the experience period only for a real uid; null, empty and "0" are skipped. The
         * request runs through guardSafe, and saving the resulting order info is handed to the
         * guard's submitRetry instead of being done inline.
         */
        private fun requestLoginExperience(loginBean: AccountLoginBean, requestGuard: RequestGuard) {
            if (loginBean.user?.uid.isNullOrEmpty() == false) {
                if (loginBean.user?.uid != "0") {
                    val result: AppOrderInfo = guardSafe(requestGuard) {
                        LoginExperienceRequest(loginBean)()
                    }
                    requestGuard.submitRetry { WelderexAppAccountApi.saveOrderInfo(result) }
                }
            }
        }

      /**
       * Resets the password by mobile and code through WelderexAppRequestApi.jsonBeanRequest. The
       * new password is sent twice, as pwd1 and pwd2, so the two always match. org.json removes a
       * key whose value is null, so a null type leaves type out of the body.
       */
      fun resetPwdByMobile(
          mob: String,
          pwd: String,
          type: String?,
          vcode: String
      ): AppBaseRequestBean {
        val url = AppUrlHelper.buildUrlWithDtype(
            "passport.", "resetpwd.php?", WelderexAppEnvApi.getTs())
        val resultBean =
            WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(url) { cdata ->
              cdata.put("type", type)
              cdata.put("mob", mob)
              cdata.put("pwd1", pwd)
              cdata.put("pwd2", pwd)
              cdata.put("code", vcode)
            }
        // Success is reduced to a bare state-1 bean, dropping the server message; failures are
        // returned as received.
        return if (resultBean.state == 1) AppBaseRequestBean(1, null) else resultBean
      }

      /**
       * Returns the reply bean unmodified, including its state, so unlike most methods here the
       * caller must check state itself.
       */
      fun resetPwdGetToken(account: String, vcode: String): AccountResetPwdBean {
        // The account may be given either as an e-mail address or as a mobile number
        val isEmail = InputValidator.isEmail(account)
        val url = AppUrlHelper.buildUrlWithDtype(
            "passport.", "resetpwd.php?", WelderexAppEnvApi.getTs())
        // Exactly one of email or mob is sent, chosen by InputValidator.isEmail, together with the
        // code.
        return WelderexAppRequestApi.jsonBeanRequest<AccountResetPwdBean>(url) { cdata ->
          if (isEmail) {
            cdata.put("email", account)
          } else {
            cdata.put("mob", account)
          }
          cdata.put("code", vcode)
        }
      }

      /**
       * Sets a password through setpwd.php with only pwd1 in the body; on state 1 the local haspwd
       * flag is updated before the bare success bean is returned.
       */
      fun setpwd(pwd: String): AppBaseRequestBean {
        val url = AppUrlHelper.buildUrlWithDtype(
            "passport.", "setpwd.php?", WelderexAppEnvApi.getTs())
        var resultBean =
            WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(url) { cdata ->
              cdata.put("pwd1", pwd)
            }
        if (resultBean.state == 1) {
          // Remember locally that the logged-in user now has a password
          val loginUserInfo = WelderexAppAccountApi.loginUserInfo
          // haspwd is set to the string "1". If no login record is stored, saveUserInfo is still
          // called with the null it received.
          loginUserInfo?.haspwd = "1"
          WelderexAppAccountApi.saveUserInfo(loginUserInfo)
          resultBean = AppBaseRequestBean(1, null)
        }
        return resultBean
      }

        /**
         * Posts mob and vcode to update.php through requestJsonBean. The caller's fields are
         * written after the login fields, so the given mob replaces the logged-in user's mobile in
         * the body.
         */
        fun unBindMobile(mob: String, vcode: String): AppBaseRequestBean {
            val bean = requestJsonBean(
                AppBaseRequestBean::class.java,
                AppUrlHelper.buildUrlWithDtype("passport.", "update.php?", WelderexAppEnvApi.getTs())
            ) { cdataJson ->
                cdataJson.put("mob", mob)
                cdataJson.put("vcode", vcode)
            }
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        /**
         * 解绑三方账号
         * */
        fun unbindThridAccount(accountChannel: String): AppBaseRequestBean {
            // Only the channel name is added to the common body; on success the server's message
            // is dropped in favour of a bare state-1 bean.
            val bean = requestJsonBean(
                AppBaseRequestBean::class.java,
                AppUrlHelper.buildUrlWithDtype("passport.", "unbind.php?", WelderexAppEnvApi.getTs())
            ) { cdataJson ->
                cdataJson.put("channel", accountChannel)
            }
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        /**
         * Fetches the current user profile with no extra fields and merges it into the stored
         * account through syncUserInfo. A failed fetch arrives as a -17 bean, which syncUserInfo
         * returns untouched because its state is not 1.
         */
        fun updateLoginUserInfo(): AppBaseRequestBean {
            val bean = requestJsonBean(
                AccountUserBean::class.java,
                AppUrlHelper.buildUrlWithDtype("uc.", "ui.php?", WelderexAppEnvApi.getTs())
            ) { _ -> }
            return syncUserInfo(bean)
        }

        /**
         * Posts the login user's data plus the request specific fields to [url] and parses the reply
         * into [clazz]. Falls back to a new instance with state -17 when no usable reply arrives.
         * */
        private fun <T : Any> requestJsonBean(
            clazz: Class<T>,
            url: String?,
            cdataBuilder: ((JSONObject) -> Unit)?
        ): T {
            // Any exception thrown while building, sending or parsing is logged here and turns
            // into the -17 bean at the end; nothing is rethrown from inside the try.
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanRequest() T::class.java=$clazz must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // Login fields are added only for a real uid: null, empty or "0" means the body
                // has no uid, auth or mob. org.json drops a key whose value is null, so a null
                // auth or mobile is simply absent.
                val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                if (loginUserInfo != null) {
                    val uid = loginUserInfo.uid
                    if (!uid.isNullOrEmpty() && uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                }
                // Without a client id nothing is sent at all, and the method falls through to the
                // -17 bean.
                val cid = AppRequestApi.requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    // The builder runs after cid and the common parameters, so any key it writes
                    // replaces the same key set earlier; for example, a caller's mob replaces the
                    // login mobile.
                    cdataBuilder?.invoke(cdataJson)
                    val cdata = cdataJson.toString()
                    // received stays null for an empty url, a failed call-limit check or missing
                    // privacy consent. The last two are logged with wLog; an empty url is not
                    // logged.
                    val received: T? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        // Raw bytes are requested only when clazz is ByteArray, and that request
                        // is not wrapped in time calibration.
                        val parsed: T? = if (clazz == ByteArray::class.java) {
                            val bs = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                            if (clazz.isInstance(bs)) clazz.cast(bs) else null
                        } else {
                            // Text replies go through requestWithTimeCalibration, which receives
                            // the url and performs the request with whatever url it passes to the
                            // lambda.
                            val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if (clazz == String::class.java) {
                                if (clazz.isInstance(sdata)) clazz.cast(sdata) else null
                            } else {
                                try {
                                    if (sdata.isNullOrEmpty()) {
                                        null
                                    } else {
                                        val result = runCatching {
                                            // nullSafe makes a literal JSON null parse to null
                                            // instead of throwing. Other parse errors are caught
                                            // by runCatching, logged with the raw text and type,
                                            // and become null.
                                            WelderexAppJsonApi.moshi.adapter(clazz).nullSafe().fromJson(sdata)
                                        }
                                        result.exceptionOrNull()?.let {
                                            WelderexLogApi.exception(
                                                "WelderexAppJsonApi", it,
                                                "fromJson() jsonStr=$sdata type=$clazz"
                                            )
                                        }
                                        result.getOrNull()
                                    }
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog(
                                        AppRequestApi.tag + "->requestServerData() url=" + url +
                                                " cdata=" + cdata + " sdata=" + sdata
                                    )
                                    WelderexLogApi.exception(AppRequestApi.tag, e)
                                    null
                                }
                            }
                        }
                        // Only a reply that produced a value is passed to recordRequest, so calls
                        // that were refused or failed to parse are not recorded.
                        if (parsed != null) {
                            AppRequestApi.recordRequest(url)
                        }
                        parsed
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    // A reply that is not an AppBaseRequestBean never returns from here and ends
                    // in the error bean below.
                    if (received is AppBaseRequestBean) {
                        if (received.state != -1) {
                            return received
                        }
                        // state -1: the local clock is off, calibrate it with the server time
                        WelderexAppEnvApi.servertime = received.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            // The fallback requires clazz to have a public no-argument constructor and to extend
            // AppBaseRequestBean. These lines are outside the try, so a violation throws to the
            // caller instead of being logged.
            val errorBean = clazz.newInstance()
            val baseBean = errorBean as AppBaseRequestBean
            baseBean.state = -17
            baseBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            return errorBean
        }

        /**
         * Changes the password using old and new values filled by FillPwdCodes. It runs an inline
         * copy of the request pipeline typed to AccountLoginBean, then stores any uid and auth the
         * reply carries.
         */
        fun updatePwd(pwd: String, newpwd: String): AppBaseRequestBean {
            val filler: (JSONObject) -> Unit = FillPwdCodes(pwd, newpwd)
            val url = AppUrlHelper.buildUrlWithDtype("passport.", "updatepwd.php?", WelderexAppEnvApi.getTs())

            // Posts the login data plus the filler's fields; a missing or time-rejected answer
            // becomes a local error bean (state -17).
            val bean: AccountLoginBean = run jsonBeanRequest@{
                // result is the single variable every branch writes. The labeled run block returns
                // early only for a non-null reply whose state is not -1; everything else reaches
                // the fallback at its end.
                var result: AccountLoginBean? = null
                try {
                    WelderexLogApi.debug(
                        AppRequestApi.tag,
                        "jsonBeanRequest() T::class.java=" + AccountLoginBean::class.java +
                                " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    // As in requestJsonBean, a missing client id skips the request entirely and
                    // leaves result null.
                    val cid = AppRequestApi.requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        // The filler runs after cid and the common parameters, so its keys take
                        // precedence over anything set earlier.
                        filler(cdataJson)
                        val cdata = cdataJson.toString()
                        if (!url.isNullOrEmpty()) {
                            if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
                                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            } else {
                                if ((AccountLoginBean::class.java as Class<*>) == ByteArray::class.java) {
                                    val buffer = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                                    result = buffer as? AccountLoginBean
                                } else {
                                    // The text path is the one used for AccountLoginBean; the
                                    // reply is parsed with a nullSafe Moshi adapter for that
                                    // class.
                                    val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                                        WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                                    }
                                    if (!sdata.isNullOrEmpty()) {
                                        if ((AccountLoginBean::class.java as Class<*>) == String::class.java) {
                                            result = sdata as? AccountLoginBean
                                        } else {
                                            result = try {
                                                if (!sdata.isNullOrEmpty()) {
                                                    val parsed = runCatching {
                                                        WelderexAppJsonApi.moshi.adapter(AccountLoginBean::class.java)
                                                            .nullSafe().fromJson(sdata)
                                                    }
                                                    parsed.exceptionOrNull()?.let {
                                                        WelderexLogApi.exception(
                                                            "WelderexAppJsonApi", it,
                                                            "fromJson() jsonStr=" + sdata + " type=" + AccountLoginBean::class.java
                                                        )
                                                    }
                                                    parsed.getOrNull()
                                                } else {
                                                    null
                                                }
                                            } catch (e: Exception) {
                                                WelderexLogApi.eLog(
                                                    AppRequestApi.tag + "->requestServerData() url=" + url +
                                                            " sdata=" + sdata
                                                )
                                                WelderexLogApi.exception(AppRequestApi.tag, e)
                                                null
                                            }
                                        }
                                    }
                                }
                                // recordRequest is called only when a parsed reply exists,
                                // matching the other copies of the pipeline.
                                if (result != null) {
                                    AppRequestApi.recordRequest(url)
                                }
                            }
                        }
                        if (result != null) {
                            if (result.state != -1) {
                                return@jsonBeanRequest result
                            }
                            // state -1: the server rejected the local time, take over its time
                            WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(AppRequestApi.tag, e)
                }
                // This fallback uses R.string.request_error, while requestJsonBean and
                // jsonBeanRequest use R.string.request_failed, so the failure text depends on
                // which copy ran.
                AccountLoginBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.request_error)
                }
            }

            if (bean.state == 1) {
                // The stored uid and auth are replaced only when both are non-empty in the reply.
                // A state-1 reply without them still counts as success and leaves the stored
                // credentials as they were.
                if (!bean.user?.auth.isNullOrEmpty() && !bean.user?.uid.isNullOrEmpty()) {
                    val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                    loginUserInfo?.uid = bean.user!!.uid
                    loginUserInfo?.auth = bean.user!!.auth
                    WelderexAppAccountApi.saveUserInfo(loginUserInfo)
                }
                return AppBaseRequestBean(1, null)
            }
            return bean
        }

        /**
         * Sends profile changes built by FillAccountInfo from the given values and the stored user
         * info, using another inline copy of the request pipeline with AppBaseRequestBean.
         */
        fun updateUserInfo(
            lastName: String?,
            bornYear: String?,
            city2: String?,
            city3: String?,
            logo: String?,
            logoBase64: String?,
            logoExt: String?,
            interestKey: String?,
            interestValue: String?,
            articleId: String?,
            lastNameFlowStr: String?
        ): AppBaseRequestBean {
            // userInfo is read once, handed to FillAccountInfo and saved at the end, so the saved
            // record is this same instance as the filler left it.
            val userInfo = WelderexAppAccountApi.loginUserInfo
            val body: (JSONObject) -> Unit = FillAccountInfo(
                lastName, userInfo,
                bornYear, city2, city3, logo, logoBase64, logoExt, interestKey, interestValue, lastNameFlowStr, articleId)
            val url = AppUrlHelper.buildUrlWithDtype("uc.", "ui.php?", WelderexAppEnvApi.getTs())

            // Every branch assigns result explicitly. A non-null result whose state is not -1
            // leaves the block at once, while state -1 falls through to the error bean after
            // calibration.
            val beanResponse: AppBaseRequestBean = run jsonBeanRequest@{
                var result: AppBaseRequestBean? = null
                try {
                    WelderexLogApi.debug(
                        AppRequestApi.tag,
                        "jsonBeanRequest() T::class.java=" + AppBaseRequestBean::class.java +
                                " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    // A missing client id skips the request, and the block ends in the
                    // request_error fallback.
                    val cid = AppRequestApi.requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        // The body filler runs last, after login fields, cid and common
                        // parameters, so its keys override theirs.
                        body(cdataJson)
                        val cdata = cdataJson.toString()
                        if (!url.isNullOrEmpty()) {
                            if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                                result = null
                            } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                                if ((AppBaseRequestBean::class.java as Class<*>) == ByteArray::class.java) {
                                    val buffer = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                                    result = buffer as? AppBaseRequestBean
                                } else {
                                    val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                                        WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                                    }
                                    if (!sdata.isNullOrEmpty()) {
                                        if ((AppBaseRequestBean::class.java as Class<*>) == String::class.java) {
                                            result = sdata as? AppBaseRequestBean
                                        } else {
                                            result = try {
                                                if (!sdata.isNullOrEmpty()) {
                                                    val parsed = runCatching {
                                                        WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java)
                                                            .nullSafe().fromJson(sdata)
                                                    }
                                                    parsed.exceptionOrNull()?.let {
                                                        WelderexLogApi.exception(
                                                            "WelderexAppJsonApi", it,
                                                            "fromJson() jsonStr=" + sdata + " type=" + AppBaseRequestBean::class.java
                                                        )
                                                    }
                                                    parsed.getOrNull()
                                                } else {
                                                    null
                                                }
                                            } catch (e: Exception) {
                                                WelderexLogApi.eLog(
                                                    AppRequestApi.tag + "->requestServerData() url=" + url +
                                                            " sdata=" + sdata
                                                )
                                                WelderexLogApi.exception(AppRequestApi.tag, e)
                                                null
                                            }
                                        }
                                    } else {
                                        result = null
                                    }
                                }
                                // A successful parse is recorded before the state is examined, so
                                // a state -1 reply is still recorded.
                                if (result != null) {
                                    AppRequestApi.recordRequest(url)
                                }
                            } else {
                                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                                result = null
                            }
                        } else {
                            result = null
                        }
                        if (result != null) {
                            if (result.state != -1) {
                                return@jsonBeanRequest result
                            }
                            // state -1: the server rejected the local time, take over its time
                            WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(AppRequestApi.tag, e)
                }
                AppBaseRequestBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.request_error)
                }
            }

            if (beanResponse.state == 1) {
                // The local record is saved only on state 1, so a change the server rejects is not
                // saved.
                WelderexAppAccountApi.saveUserInfo(userInfo)
                return AppBaseRequestBean(1, null)
            } else {
                return beanResponse
            }
        }

        //第二步：通过code获取access_token
        fun getWxAccessToken(appId: String?, secret: String?, code: String): AccountWxLoginBean {
            // Exchanges an authorization code for an access token on the provider's OAuth
            // endpoint. The reply is accepted only when it contains a unionid.
            try {
                var accessUrl =
                    "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId +
                            "&secret=" + secret + "&code=" + code +
                            "&grant_type=authorization_code"
                // the app secret is kept out of the log
                WelderexLogApi.error(keyValue, "accessToken url: " + accessUrl.replace("&secret=$secret&", "&secret=***&"))
                // The request goes through WelderexAppRequestApi.stringRequest with a null body,
                // not through the account pipeline, so no uid, cid or common params are added.
                val jsonData = WelderexAppRequestApi.stringRequest(accessUrl, null, false)
                var bean: AccountWxLoginBean? = null
                if (!jsonData.isNullOrEmpty()) {
                    val parsed = runCatching {
                        WelderexAppJsonApi.moshi.adapter(AccountWxLoginBean::class.java).nullSafe().fromJson(jsonData)
                    }
                    parsed.exceptionOrNull()?.let {
                        WelderexLogApi.exception(
                            "WelderexAppJsonApi", it,
                            "fromJson() jsonStr=" + jsonData + " type=" + AccountWxLoginBean::class.java
                        )
                    }
                    bean = parsed.getOrNull()
                }
                // A reply without a unionid becomes a -17 bean with wx_login_error. Otherwise
                // state is set to 1 on the parsed bean itself, and the returned bean keeps the
                // token fields the reply carried.
                if (bean != null) {
                    if (bean.unionid.isNullOrEmpty()) {
                        return AccountWxLoginBean().apply {
                            state = -17
                            msg = AppBaseApplication.application.getString(R.string.wx_login_error)
                        }
                    }
                    bean.state = 1

                    return bean
                }
            } catch (em: Exception) {
                WelderexLogApi.exception(keyValue, em)
            }

            // Reached for an empty reply, a parse failure or any exception; all three produce the
            // same -17 bean.
            return AccountWxLoginBean().apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.wx_login_error)
            }
        }

        //第三步：通过access_token调用接口获取用户个人信息
        fun getWxUserInfo(openId: String?, accessToken: String?): AccountWxLoginBean {
            // Fetches the profile for openId with the access token and applies the same unionid
            // rule and the same -17 fallback as getWxAccessToken.
            try {
                var userInfoUrl =
                    "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken +
                            "&openid=" + openId + "&lang=zh-CN"
                // the access token is kept out of the log
                WelderexLogApi.error(
                    keyValue,
                    "userinfo url: " + userInfoUrl.replace("access_token=$accessToken&", "access_token=***&")
                )
                // lang is fixed to zh-CN in the query, and a null openId or accessToken is
                // inserted as the text null by string concatenation.
                val jsonData = WelderexAppRequestApi.stringRequest(userInfoUrl, null, false)
                var bean: AccountWxLoginBean? = null
                if (!jsonData.isNullOrEmpty()) {
                    val parsed = runCatching {
                        WelderexAppJsonApi.moshi.adapter(AccountWxLoginBean::class.java).nullSafe().fromJson(jsonData)
                    }
                    parsed.exceptionOrNull()?.let {
                        WelderexLogApi.exception(
                            "WelderexAppJsonApi", it,
                            "fromJson() jsonStr=" + jsonData + " type=" + AccountWxLoginBean::class.java
                        )
                    }
                    bean = parsed.getOrNull()
                }
                if (bean != null) {
                    if (bean.unionid.isNullOrEmpty()) {
                        return AccountWxLoginBean().apply {
                            state = -17
                            msg = AppBaseApplication.application.getString(R.string.wx_login_error)
                        }
                    }
                    bean.state = 1

                    return bean
                }
            } catch (em: Exception) {
                WelderexLogApi.exception(keyValue, em)
            }

            return AccountWxLoginBean().apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.wx_login_error)
            }
        }

        /**
         * 第三方账号绑定
         *
         * @param type 用户类型
         * @param ispmeterId 商家ID
         * @param isJsonRequest 随请求参数一并提交
         */
        fun bindThridAccount(type: Int, ispmeterId: String?, isJsonRequest: Boolean = true): AccountThirdPartBindBean {
            // type is put as an Int and is_json as a Boolean, so they are sent as a JSON number
            // and a boolean rather than as strings.
            val params: (JSONObject) -> Unit = { cdataJson ->
                cdataJson.put("type", type)
                cdataJson.put("org", ispmeterId)
                cdataJson.put("is_json", isJsonRequest)
            }
            val url = AppUrlHelper.buildUrlWithDtype("passport.", "thirdpart_bind.php?", WelderexAppEnvApi.getTs())
            // State mapping: 1 becomes a fresh bean with only state 1; -17 passes through; 4 with
            // a null or empty org_acc becomes -17 with bind_org_account_empty, while 4 with
            // accounts becomes -9999 keeping org_acc; every other state is returned unchanged.
            return jsonBeanRequest<AccountThirdPartBindBean>(url, params).let {
                when (it.state) {
                    1 -> AccountThirdPartBindBean().apply { state = 1 }
                    -17 -> it
                    4 -> {
                        if (it.org_acc == null || it.org_acc!!.isEmpty()) {
                            AccountThirdPartBindBean().apply {
                                state = -17
                                msg =
                                    AppBaseApplication.application.getString(R.string.bind_org_account_empty)
                            }
                        } else {
                            // The reply bean itself is changed, so org_acc and its other fields
                            // stay available to the caller under state -9999.
                            it.apply { state = -9999 }
                        }
                    }
                    else -> {
                        it
                    }
                }
            }
        }

        /**
         * 绑定邮箱接口
         *
         * @param email 邮箱
         */
        fun bindUserEmail(email: String): AppBaseRequestBean {
            val params: (JSONObject) -> Unit = { cdataJson ->
                cdataJson.put("email", email)
            }
            val url = AppUrlHelper.buildUrlWithDtype("passport.", "update.php?", WelderexAppEnvApi.getTs())
            // The email written by params replaces nothing from the login fields, which only use
            // uid, auth and mob.
            var result = jsonBeanRequest<AppBaseRequestBean>(url, params)
            // 绑定成功
            if (result.state == 1) {
                // email is always updated, but username is filled only when it was null or empty,
                // so an existing mobile-based username is kept.
                val singLoginInfo = WelderexAppAccountApi.loginUserInfo
                singLoginInfo?.email = email
                if (singLoginInfo?.username == null || singLoginInfo.username!!.isEmpty()) {
                    singLoginInfo?.username = email
                }
                WelderexAppAccountApi.saveUserInfo(singLoginInfo)
                result = AppBaseRequestBean(1, null)
            }
            return result
        }

        /**
         * Posts the login info, cid, common params and [params] to [url] and parses the answer as [T].
         * Returns a bean with state -17 when the request fails or the server reports state -1.
         */
        private inline fun <reified T : Any> jsonBeanRequest(url: String?, params: (JSONObject) -> Unit): T {
            // Being inline and reified, this body is copied into each caller, and T::class.java is
            // the caller's concrete type; for example, bindThridAccount makes it
            // AccountThirdPartBindBean.
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanRequest() T::class.java=" + T::class.java.toString()
                            + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null) {
                    if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                }
                // Without a client id the request is skipped and the fallback bean is returned.
                val cid = AppRequestApi.requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    params(cdataJson)
                    val cdata = cdataJson.toString()
                    val result: T? = if (!url.isNullOrEmpty()) {
                        if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            // The ByteArray and String branches cast with as?, so a type mismatch
                            // yields null instead of throwing.
                            val response: T? = if (T::class.java == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? T
                            } else {
                                val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                                    WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                                }
                                if (!sdata.isNullOrEmpty()) {
                                    if (T::class.java == String::class.java) {
                                        sdata as? T
                                    } else {
                                        try {
                                            if (!sdata.isNullOrEmpty()) {
                                                val parsed = runCatching {
                                                    WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(sdata)
                                                }
                                                parsed.exceptionOrNull()?.let { e ->
                                                    WelderexLogApi.exception(
                                                        "WelderexAppJsonApi", e,
                                                        "fromJson() jsonStr=" + sdata + " type=" + T::class.java.toString()
                                                    )
                                                }
                                                parsed.getOrNull()
                                            } else {
                                                null
                                            }
                                        } catch (e: Exception) {
                                            WelderexLogApi.eLog(
                                                AppRequestApi.tag + "->requestServerData() url=" + url
                                                        + " cdata=" + cdata + " sdata=" + sdata
                                            )
                                            WelderexLogApi.exception(AppRequestApi.tag, e)
                                            null
                                        }
                                    }
                                } else {
                                    null
                                }
                            }
                            if (response != null) {
                                AppRequestApi.recordRequest(url)
                            }
                            response
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                    } else {
                        null
                    }
                    // Only replies that are AppBaseRequestBean can return from the try. State -1
                    // is calibrated and then treated as a failure.
                    val bean = result as? AppBaseRequestBean
                    if (bean != null) {
                        if (bean.state != -1) {
                            return result
                        }
                        // server reports a wrong local time: calibrate with the server time
                        WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            // The fallback needs T to extend AppBaseRequestBean and to have a no-argument
            // constructor; the final cast to T is unchecked.
            val failed = T::class.java.newInstance() as AppBaseRequestBean
            failed.state = -17
            failed.msg = AppBaseApplication.application.getString(R.string.request_failed)
            return failed as T
        }

        /** 账号登陆 */
        fun passportLogin(account: String, pwd: String): UserInfoRequestBean? {
            // Logs in by account through requestApi. The password key is left out when pwd is
            // empty, so pwd "" sends only account.
            return requestApi<LoginParams, UserInfoRequestBean>("passport.", "login.php") { json: JSONObject ->
                json.put("account", account)
                if (pwd.isNotEmpty()) json.put("password", pwd)
            }
        }

        /** 账号注册-邮箱 */
        fun emailRegister(email: String, pwd: String): AppBaseRequestBean {
            // Registers by email and password through WelderexAppRequestApi.jsonBeanRequest with
            // prefix and path, then reduces success to a bare state-1 bean.
            val bean = WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>("passport.", "reg.php?") { json: JSONObject ->
                json.put("email", email)
                json.put("password", pwd)
            }
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        /** 获取邮箱注册时的验证码 */
        fun getEmailRegisterVcode(email: String): Boolean {
            // Returns true only when a reply arrived with state 1; a null reply gives false
            // because null == 1 is false.
            val baseBean = requestApi<EmailVcodeParams, AppBaseRequestBean>(
                "passport.",
                "reg_vcode.php"
            ) { json: JSONObject ->
                json.put("email", email)
                true
            }
            return baseBean?.state == 1
        }

        /** 重设密码 */
        fun forgetsetNewPwd(
            account: String,
            newPwd: String,
            vcode: String
        ): AppBaseRequestBean? {
            // The reply, or null, is returned as received without normalization, so the caller
            // must check for null and for state.
            return requestApi<ForgetsetParams, AppBaseRequestBean>(
                "passport.",
                "forgetset.php"
            ) { json: JSONObject ->
                json.put("account", account)
                json.put("password", newPwd)
                json.put("vcode", vcode)
            }
        }

        /** 第三方账号登陆、绑定 */
        fun loginWithThirdParty(
            type: String,
            opId: String,
            token: String
        ): UserInfoRequestBean? {
            // Sends the provider type, open id and token; the result is UserInfoRequestBean or
            // null, with no state handling here.
            return requestApi<ThirdPartyParams, UserInfoRequestBean>(
                "passport.",
                "otherlogin.php"
            ) { json: JSONObject ->
                json.put("type", type)
                json.put("oid", opId)
                json.put("otoken", token)
                true
            }
        }

        /** 第三方登陆绑定新邮箱 */
        fun otherRegister(opId: String, email: String, pwd: String): UserInfoRequestBean? {
            // Registers a new email and password linked to the third-party open id, returning the
            // reply or null unchanged.
            return requestApi<OtherRegisterParams, UserInfoRequestBean>(
                "passport.",
                "otherlogin_reg.php"
            ) { json: JSONObject ->
                json.put("oid", opId)
                json.put("email", email)
                json.put("password", pwd)
                true
            }
        }

        /** 根据用户名或者昵称获取用户uid和用户昵称等信息 */
        suspend fun getUserInfoByUid(uids: List<Long>): List<UserInfoWrapper> {
            // uids are sent as a single string shaped like a JSON array: [12, 34] becomes
            // "[12,34]" and an empty list becomes "[]". A null reply becomes an empty list.
            return requestApiCoroutines<UserProfileParams, List<UserInfoWrapper>?>(
                "user_ucenter.",
                "getnameinfo.php"
            ) { json: JSONObject ->
                json.put("uids", "[${uids.joinToString(",")}]")
                true
            } ?: emptyList()
        }

        fun bindUserMobile(mob: String, vcode: String): AppBaseRequestBean {
            // Binds a mobile with a code. On success, the local mobile and username are updated
            // before a bare state-1 bean is returned.
            val bean = WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(
                "passport.",
                "update.php?"
            ) { json: JSONObject ->
                json.put("mob", mob)
                json.put("vcode", vcode)
            }
            if (bean.state == 1) {
                // 绑定成功后同步本地账号的手机号和用户名
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                loginUserInfo?.mobile = mob
                if (loginUserInfo != null) {
                    // username follows the same rule as in syncUserInfo: mobile when non-empty,
                    // else email. Since mob was just stored, a non-empty mob becomes the username.
                    loginUserInfo.username = if (!TextUtils.isEmpty(loginUserInfo.mobile)) loginUserInfo.mobile else loginUserInfo.email
                }
                WelderexAppAccountApi.saveUserInfo(loginUserInfo)
                return AppBaseRequestBean(1, null)
            }
            return bean
        }

        fun getBindMobileVcode(mob: String, change: Boolean): AppBaseRequestBean {
            // Requests a binding code for mob. get_vcode is the string "true"; when change is true
            // the body also carries change with the string value "false", and when change is false
            // the key is omitted.
            val bean = WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(
                "passport.",
                "update.php?"
            ) { json: JSONObject ->
                json.put("get_vcode", "true")
                json.put("mob", mob)
                if (change) json.put("change", "false")
            }
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        /** 同步城市位置信息到台灯 */
        fun uploadCityPositionToLampRequireMax1mins(
            vcode: String,
            adcode: String,
            lat: Double,
            lng: Double,
            cityName: String,
            timezone: String,
            city: String
        ): UserInfoWrapper? {
            // Sends lamp location data. lat and lng are converted with Double.toString, so 31.5
            // becomes "31.5". The reply, or null, is returned as UserInfoWrapper.
            return requestNoAuth<CityPositionParams, UserInfoWrapper?>(
                "user_",
                "set_lamp.php"
            ) { json: JSONObject ->
                json.put("vcode", vcode)
                json.put("adcode", adcode)
                json.put("lat", lat.toString())
                json.put("lng", lng.toString())
                json.put("city_name", cityName)
                json.put("timezone", timezone)
                json.put("city", city)
            }
        }

        suspend fun uploadCityToLamp(
            adcode: String,
            lat: Double,
            lng: Double,
            cityName: String,
            city: String
        ): UserInfoWrapper? {
            // Sends the same location fields as above, without vcode and timezone, to a different
            // prefix and path.
            return requestNoAuthCoroutines<CityLampParams, UserInfoWrapper?>(
                "user.",
                "city.php?"
            ) { json: JSONObject ->
                json.put("adcode", adcode)
                json.put("lat", lat.toString())
                json.put("lng", lng.toString())
                json.put("city_name", cityName)
                json.put("city", city)
            }
        }

        /** 获取城市数据 */
        fun getCityDataMax1mins(
            page: Int,
            pageSize: Int,
            alias: String,
            group: String
        ): AppCityListInfo {
            // page and pageSize are sent as strings under page and page_num. A null reply becomes
            // an empty AppCityListInfo, so callers never get null.
            return requestNoAuth<CityDataParams, AppCityListInfo?>(
                "lamp_",
                "get_city(256).php"
            ) { json: JSONObject ->
                json.put("page", page.toString())
                json.put("page_num", pageSize.toString())
                json.put("city_alias", alias)
                json.put("city_group", group)
            } ?: AppCityListInfo()
        }

        /**获取搜索城市数据 */
        fun getSearchCityData(key: String): AppCityListInfo {
            // Uses the same endpoint as getCityDataMax1mins with only city_search set; a null
            // reply also becomes an empty AppCityListInfo.
            return requestNoAuth<CityDataParams, AppCityListInfo?>(
                "lamp_",
                "get_city(256).php"
            ) { json: JSONObject ->
                json.put("city_search", key)
            } ?: AppCityListInfo()
        }

        /** 同步城市位置信息到APP */
        fun getCityDetailFromApp(adcode: String): AppBaseRequestBean? {
            // Looks up one city by adcode on the same endpoint; unlike the list calls, a null
            // reply is returned as null.
            return requestNoAuth<CityDetailParams, AppBaseRequestBean?>(
                "lamp_",
                "get_city(256).php"
            ) { json: JSONObject ->
                json.put("adcode", adcode)
            }
        }

        /** 绑定邮箱 */
        fun bindEamil(email: String, vcode: String): AppBaseRequestBean? {
            // Binds an email with a code; the reply, or null, is returned without normalization.
            return requestApi<EmailBindParams, AppBaseRequestBean>(
                "passport.",
                "update.php"
            ) { json: JSONObject ->
                json.put("email", email)
                json.put("vcode", vcode)
            }
        }

        fun getBindEamilVcode(email: String, change: Boolean): AppBaseRequestBean? {
            // Any exception thrown while requesting the code is swallowed and reported as null, so
            // null means either no reply or a failure.
            return try {
                requestApi<EmailVcodeBindParams, AppBaseRequestBean>(
                    "passport.",
                    "update.php"
                ) { json: JSONObject ->
                    json.put("type", "email")
                    json.put("email", email)
                    // As in getBindMobileVcode, change=true adds change with the string "false",
                    // and change=false leaves it out.
                    if (change) json.put("change", "false")
                    json.put("get_vcode", "true")
                }
            } catch (e: Exception) {
                null
            }
        }

        /** 更新用户信息 */
        fun setUserInfo(userInfo: UserInfoWrapper) {
            // gender and birthday are sent through toString. The reply is discarded, so callers
            // cannot tell whether the update succeeded.
            requestApi<UserInfoParams, AppBaseRequestBean>(
                "user_ucenter.",
                "updateinfo.php"
            ) { json: JSONObject ->
                json.put("name", userInfo.name)
                json.put("motto", userInfo.motto)
                json.put("avatar", userInfo.avatar)
                json.put("gender", userInfo.gender.toString())
                json.put("constellation", userInfo.constellation)
                json.put("birthday", userInfo.birthday.toString())
            }
        }

        //修改用户角色
        fun updateRole(nickname: String, motto: String) {
            // Sends only name and motto to the same update endpoint as setUserInfo; the result is
            // discarded here as well.
            requestApi<UpdData, AppBaseRequestBean>("user_ucenter.", "updateinfo.php") { json ->
                json.put("name", nickname)
                json.put("motto", motto)
            }
        }

        /** 换绑手机第一步 */
        fun emailAuth(vcode: String): Boolean {
            // Both auth calls post to update_a.php and differ only in type, email here and mob
            // below. true means a reply with state 1.
            val baseBean = requestApi<EmailAuthParams, AppBaseRequestBean>(
                "passport.",
                "update_a.php"
            ) { json: JSONObject ->
                json.put("type", "email")
                json.put("vcode", vcode)
            }
            return baseBean?.state == 1
        }

        /** 换绑手机第一步 */
        fun mobileAuth(vcode: String): Boolean {
            // Mirrors emailAuth with type mob; a null reply or any state other than 1 gives false.
            val baseBean = requestApi<MobileAuthParams, AppBaseRequestBean>(
                "passport.",
                "update_a.php"
            ) { json: JSONObject ->
                json.put("type", "mob")
                json.put("vcode", vcode)
            }
            return baseBean?.state == 1
        }

        /** 根据关键词搜索用户uid和用户昵称等信息 */
        fun getUserInfoLikeName(name: String?): List<UserInfoWrapper>? {
            // name!! throws NullPointerException when name is null, at the moment the body is
            // built.
            return requestApi<UserInfoLikeParams, List<UserInfoWrapper>>(
                "user_ucenter.",
                "searchname.php"
            ) { json: JSONObject ->
                json.put("name", name!!)
            }
        }

        /**
         * Forwards the URL prefix and path to WelderexAppRequestApi.jsonBeanRequest and runs block
         * on its JSON body. B is not reified, so the cast to B is unchecked and only gives block
         * its receiver type.
         */
        private inline fun <B, reified T> requestApi(
            urlPrefix: String,
            urlSubfix: String,
            crossinline block: B.(JSONObject) -> Unit
        ) = WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix) { json ->
            val params = this as B
            params.block(json)
        }

        /**
         * Same as requestApi, used for the city and lamp endpoints.
         */
        private inline fun <B, reified T> requestNoAuth(
            urlPrefix: String, urlSubfix: String, crossinline block: B.(JSONObject) -> Unit
        ) =
            WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix) { json ->
                val params = this as B
                // The body is identical to requestApi; the two differ only in name.
                params.block(json)
            }

        /** 协程版本的 */
        protected inline fun <B, reified T> requestApiCoroutines(
            urlPrefix: String, urlSubfix: String, crossinline block: B.(JSONObject) -> Unit
        ): T? =
            WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix) { json: JSONObject ->
                val params = this as B
                // Contains no suspension point itself; it returns whatever jsonBeanRequest
                // returns, typed as T?.
                params.block(json)
            }

        /** 协程版本的无auth的 */
        protected inline fun <B, reified T> requestNoAuthCoroutines(
            urlPrefix: String, urlSubfix: String, crossinline block: B.(JSONObject) -> Unit
        ): T? =
            WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix) { json: JSONObject ->
                val params = this as B
                // Same body as requestApiCoroutines.
                params.block(json)
            }

        // ===== 实体类定义 =====
        /** 登陆请求参数 */
        private class LoginParams

        /** 获取邮箱注册时的邮箱验证码请求参数 */
        private class EmailVcodeParams

        /** 重设密码的请求参数 */
        private class ForgetsetParams

        /** 第三方登陆绑定请求参数 */
        private class ThirdPartyParams

        /** 第三方登陆绑定新邮箱请求参数 */
        private class OtherRegisterParams

        /** 根据用户名或者昵称获取用户uid和用户昵称等信息参数 */
        private class UserProfileParams

        /** 同步城市位置信息到台灯请求参数 */
        private class CityPositionParams

        /** 城市数据请求参数 */
        private class CityDataParams

        /** 获取城市数据请求参数 */
        private class CityLampParams

        /** 获取城市数据请求参数 */
        private class CityDetailParams

        /**
         * These empty classes carry no data. Each appears only as the B type argument of request
         * helper calls in this companion.
         */
        private class EmailBindParams

        private class EmailVcodeBindParams

        private class UserInfoParams

        private class EmailAuthParams

        private class MobileAuthParams

        private class UserInfoLikeParams

        private class UpdData

        /**
         * 获取忘记密码的验证码
         */
        fun getForgetPwdVcode(account: String, isEmail: Boolean): AppBaseRequestBean {
            val validMobile = InputValidator.isMobileNumber(account)
            // isEmail alone chooses the key: "mail" for true and "mob" for false, whatever the
            // account string looks like.
            val jsonBeanParamsFun = { params: JSONObject ->
                if (isEmail) {
                    params.put("mail", account)
                } else {
                    params.put("mob", account)
                }
            }

            val urlPath = "resetpwd.php?"
            val url = AppUrlHelper.buildUrlWithDtype(
                "passport.",
                urlPath,
                WelderexAppEnvApi.getTs()
            )

            // Another inline copy of the request pipeline. bean stays null unless a parsed reply
            // with a state other than -1 arrives.
            var bean: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = AppRequestApi.requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    // The reset fields are written last, so when isEmail is false the given
                    // account replaces the logged-in mobile under mob.
                    jsonBeanParamsFun(cdataJson)
                    val cdata = cdataJson.toString()
                    val response: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                        val data: AppBaseRequestBean? = if ((AppBaseRequestBean::class.java as Class<*>) == ByteArray::class.java) {
                            val bytes = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                            bytes as? AppBaseRequestBean
                        } else {
                            val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if ((AppBaseRequestBean::class.java as Class<*>) == String::class.java) {
                                sdata as? AppBaseRequestBean
                            } else {
                                try {
                                    val parsed = runCatching {
                                        val adapter: JsonAdapter<AppBaseRequestBean> =
                                            WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe()
                                        adapter.fromJson(sdata)
                                    }
                                    parsed.exceptionOrNull()?.let {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                        )
                                    }
                                    parsed.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("${AppRequestApi.tag}->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(AppRequestApi.tag, e)
                                    null
                                }
                            }
                        }
                        if (data != null) {
                            AppRequestApi.recordRequest(url)
                        }
                        data
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    if (response != null) {
                        if (response.state != -1) {
                            bean = response
                        } else {
                            // server reports a wrong local clock: calibrate with the server time
                            WelderexAppEnvApi.servertime = response.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            // A null bean becomes state -17 with request_failed. That covers no cid, a refused
            // call, no consent, a parse failure, state -1 or an exception.
            val result = bean ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            // State 1 is reduced to a bare success bean; other states keep the server's msg.
            val finalResult = if (result.state == 1) {
                AppBaseRequestBean(1, null)
            } else {
                result
            }
            return finalResult
        }

        /**
         * 获取手机号登录的验证码
         */
        fun getMobileLoginVcode(mob: String, isVoice: Boolean): AppBaseRequestBean {
            // voice is sent as the integer 1 when isVoice is true, else 0, alongside mob.
            val jsonBeanParamsFun = { params: JSONObject ->
                params.put("mob", mob)
                params.put("voice", if (isVoice) 1 else 0)
            }

            // The code is requested from autobind.php, the same endpoint loginAndAuth picks for
            // code-only logins.
            val urlPath = "autobind.php?"
            val url = AppUrlHelper.buildUrlWithDtype(
                "passport.",
                urlPath,
                WelderexAppEnvApi.getTs()
            )

            var bean: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = AppRequestApi.requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    jsonBeanParamsFun(cdataJson)
                    val cdata = cdataJson.toString()
                    val response: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                        val data: AppBaseRequestBean? = if ((AppBaseRequestBean::class.java as Class<*>) == ByteArray::class.java) {
                            val bytes = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                            bytes as? AppBaseRequestBean
                        } else {
                            val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if ((AppBaseRequestBean::class.java as Class<*>) == String::class.java) {
                                sdata as? AppBaseRequestBean
                            } else {
                                try {
                                    val parsed = runCatching {
                                        val adapter: JsonAdapter<AppBaseRequestBean> =
                                            WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe()
                                        adapter.fromJson(sdata)
                                    }
                                    parsed.exceptionOrNull()?.let {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                        )
                                    }
                                    parsed.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("${AppRequestApi.tag}->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(AppRequestApi.tag, e)
                                    null
                                }
                            }
                        }
                        if (data != null) {
                            AppRequestApi.recordRequest(url)
                        }
                        data
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    // Unlike requestJsonBean, this copy stores the reply in bean instead of
                    // returning from inside the try, so the normalization below runs on every
                    // path.
                    if (response != null) {
                        if (response.state != -1) {
                            bean = response
                        } else {
                            // server reports a wrong local clock: calibrate with the server time
                            WelderexAppEnvApi.servertime = response.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            val result = bean ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            return if (result.state == 1) AppBaseRequestBean(1, null) else result
        }

        /**
         * 用户改绑手机号
         */
        fun getUnBindMobileVcode(mob: String, optTypeVcode: Boolean): AppBaseRequestBean {
            // opttype=vcode is added only when optTypeVcode is true. mob is always sent and
            // replaces the logged-in mobile written earlier.
            val jsonBeanParamsFun = { params: JSONObject ->
                if (optTypeVcode) {
                    params.put("opttype", "vcode")
                }
                params.put("mob", mob)
            }

            val urlPath = "update.php?"
            val url = AppUrlHelper.buildUrlWithDtype(
                "passport.",
                urlPath,
                WelderexAppEnvApi.getTs()
            )

            // Same pipeline as getMobileLoginVcode but posted to update.php; only the path and
            // fields differ.
            var bean: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = AppRequestApi.requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    jsonBeanParamsFun(cdataJson)
                    val cdata = cdataJson.toString()
                    val response: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                        val data: AppBaseRequestBean? = if ((AppBaseRequestBean::class.java as Class<*>) == ByteArray::class.java) {
                            val bytes = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                            bytes as? AppBaseRequestBean
                        } else {
                            val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if ((AppBaseRequestBean::class.java as Class<*>) == String::class.java) {
                                sdata as? AppBaseRequestBean
                            } else {
                                try {
                                    val parsed = runCatching {
                                        val adapter: JsonAdapter<AppBaseRequestBean> =
                                            WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe()
                                        adapter.fromJson(sdata)
                                    }
                                    parsed.exceptionOrNull()?.let {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                        )
                                    }
                                    parsed.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("${AppRequestApi.tag}->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(AppRequestApi.tag, e)
                                    null
                                }
                            }
                        }
                        if (data != null) {
                            AppRequestApi.recordRequest(url)
                        }
                        data
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    if (response != null) {
                        if (response.state != -1) {
                            bean = response
                        } else {
                            // server reports a wrong local clock: calibrate with the server time
                            WelderexAppEnvApi.servertime = response.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            val result = bean ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            return if (result.state == 1) AppBaseRequestBean(1, null) else result
        }


        fun login(
            binding: LoginBinding,
            registerId: String?,
            thirdToken: String?,
            thirdOpenId: String?,
            guard: LoginGuard
        ): AccountLoginBean {
            // The binding's mobile fills the openId slot of loginAndAuth and registerId the
            // aliFlashToken slot, so when both are non-empty autobind.php is chosen.
            val mob = binding.getMobile()
            // A null login type from the binding defaults to 6.
            val loginType = binding.getLoginType() ?: 6
            return this.loginAndAuth(null, null, null, null, mob, loginType, null, registerId, thirdToken, thirdOpenId, guard, binding)
        }

         // Asks the server whether a user name, mobile number or email is already taken
         fun occupied(item: String, type: String): AppBaseRequestBean {

            // Checks whether item of the given type is taken. The value named url below is the
            // parsed AccountOccupiedBean reply.
            val methodName = "passport."

            val action = "occupied.php?"

            val url = WelderexAppRequestApi.jsonBeanRequest<AccountOccupiedBean>(
                methodName,
                action,
            ) {

                it.put("item", item)
                it.put("type", type)
            }

            // Only state 1 is interpreted; any other reply, including -17, is returned as is.
            if (url.state == 1) {

                var bean: AppBaseRequestBean?

                if (url.occupied.isNullOrEmpty()) {

                    // A null or empty occupied field leaves the state-1 reply unchanged.
                    bean = url

                } else {

                    // This is a substring test, and "1" is checked before "0". A "1" gives -9999
                    // with a type-specific message, so type "mob" gives mob_exist and an unknown
                    // type an empty message. "0" or any other value counts as free.
                    bean = if (url.occupied!!.contains("1")) {

                        AppBaseRequestBean(-9999,
                            when (type) {

                                "name" -> {

                                    AppBaseApplication.application.getString(R.string.username_exist)

                                }
                                "mob" -> {

                                    AppBaseApplication.application.getString(R.string.mob_exist)

                                }
                                "email" -> {

                                    AppBaseApplication.application.getString(R.string.email_exist)

                                }

                                else -> {

                                    ""
                                }
                            })

                    } else if (url.occupied!!.contains("0")) {

                        AppBaseRequestBean(1, null)

                    } else { //other value

                        AppBaseRequestBean(1, null)
                    }

                }

                return bean
            }

            return url
        }

        /**
         * Log tag for the OAuth calls: the simple class name, computed on first use.
         */
        private val keyValue: String by lazy { AccountRequestApi::class.java.simpleName }

        /**
         * With no guard the work runs directly and exceptions propagate; with one it goes through
         * the guard's throwOnFailure.
         */
        private fun <T> guardThrow(p: RequestGuard?, w: () -> T): T =
            if (p == null) w() else p.throwOnFailure(w)

        /**
         * Same dispatch as guardThrow but through runSafely; loginAndAuth uses it for every step
         * except the final success handler.
         */
        private fun <T> guardSafe(p: RequestGuard?, w: () -> T): T =
            if (p == null) w() else p.runSafely(w)

        /**
         * code fills the openId slot with no mobile or flash token, so the endpoint is always
         * login.php.
         */
        fun loginByCode(code: String?, uType: Int): AppBaseRequestBean {

            return loginAndAuth(null, null, null, null, code, uType, null)
        }

        /**
         * Arguments are positional: user fills mobile, pwd fills vcode and c fills openId.
         * autobind.php is chosen when c and user are both non-empty, or when c is empty and pwd is
         * non-empty.
         */
        fun loginByAccount(
            user: String?, pwd: String?, c: String?, uType: Int,
        ): AppBaseRequestBean {

            return loginAndAuth(user, null, null, pwd, c, uType, null)
        }

        /**
         * Positional mapping: user goes to mobile, pwd to email, c to password and accountToken to
         * account, with type 4. openId and vcode are null, so the endpoint is always login.php.
         */
        fun loginByPassword(
            user: String?, pwd: String?, c: String?, accountToken: String?,
        ): AppBaseRequestBean {

            return loginAndAuth(user, pwd, c, null, null, 4, accountToken)
        }

        /**
         * code fills openId, account fills account, token fills aliFlashToken and extra fills
         * flashMobile, and uType defaults to 6. A non-empty code with a non-empty token selects
         * autobind.php.
         */
        fun loginByExternalAccount(
            code: String? = null,
            uType: Int?,
            account: String?,
            token: String? = null,
            extra: String? = null
        ): AccountLoginBean {

            return loginAndAuth(null, null, null, null, code, uType ?: 6, null, account, token, extra)
        }

        /**
         * code goes into the email slot and token into account, with type 4 and the guard. openId
         * and vcode are null, so login.php is always used, and the guard enables the profile steps
         * of loginAndAuth.
         */
        fun loginGuarded(
            mobile: String?,
            code: String?,
            password: String?,
            token: String?,
            guard: RequestGuard
        ): AccountLoginBean = loginAndAuth(
            mobile,
            code,
            password,
            null,
            null,
            4,
            token,
            null,
            null,
            null,
            guard
        )

        /**
         * user fills mobile and pwd fills vcode, with type 5 and the guard. With no openId, a
         * non-empty pwd selects autobind.php and an empty one login.php.
         */
        fun loginByAccountGuarded(
            user: String?,
            pwd: String?,
            guard: RequestGuard
        ): AccountLoginBean = loginAndAuth(
            user,
            null,
            null,
            pwd,
            null,
            5,
            null,
            null,
            null,
            null,
            guard
        )
    }
}
