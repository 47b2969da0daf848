package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.squareup.moshi.JsonAdapter
import welderex.hub.AccountChecker
import welderex.hub.LoginBinding
import welderex.hub.LoginGuard
import welderex.hub.R
import org.json.JSONObject

/**
 * Only the companion functions are used; the private constructor keeps the class from being
 * instantiated.
 */
class AccountRequestApi private constructor() {

    companion object {


        /**
         * 获取忘记密码的验证码
         */
        fun getForgetPwdVcode(account: String, isEmail: Boolean): AppBaseRequestBean {
            val validMobile = AccountChecker.isValidMobile(account)
            // The account goes under "mail" when isEmail is true and under "mob" otherwise.
            val jsonBeanParamsFun = { params: JSONObject ->
                if (isEmail) {
                    params.put("mail", account)
                } else {
                    params.put("mob", account)
                }
            }

            val urlPath = "resetpwd.php?"
            val url = AppUrlHelper.buildUrl(
                "passport.",
                urlPath,
                WelderexAppEnvApi.ts
            )

            var bean: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag(),
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                // Session fields are sent only for a real login. A null or empty uid, or uid "0",
                // counts as logged out, and none of uid, auth or mob is added.
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = AppRequestApi.clientId()
                // Without a client id nothing is sent: bean stays null and the caller gets the -17
                // fallback.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    // Order matters here. Endpoint params are put last, and JSONObject.put
                    // replaces an existing key, so the account given here overrides the logged-in
                    // user's "mob" in the mobile case. With isEmail true, the user's "mob" stays
                    // alongside "mail".
                    AppUrlHelper.addCommonParams(cdataJson)
                    jsonBeanParamsFun(cdataJson)
                    val cdata = cdataJson.toString()
                    // Each null outcome below ends in the same -17 result: empty url, call limit
                    // hit, protocol not agreed, empty body or parse failure. Callers cannot tell
                    // these apart by state.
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
                            val sdata = AppRequestApi.requestString(url) { requestUrl ->
                                WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if ((AppBaseRequestBean::class.java as Class<*>) == String::class.java) {
                                sdata as? AppBaseRequestBean
                            } else {
                                try {
                                    // Parse errors are logged and turn into null instead of
                                    // propagating.
                                    val parsed = runCatching {
                                        // nullSafe makes a literal JSON null body parse to null
                                        // rather than throw.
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
                                    WelderexLogApi.eLog("${AppRequestApi.tag()}->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(AppRequestApi.tag(), e)
                                    null
                                }
                            }
                        }
                        // Only a parsed, non-null response is reported to onApiCallSuccess; empty
                        // or unparseable bodies are not.
                        if (data != null) {
                            AppRequestApi.onApiCallSuccess(url)
                        }
                        data
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    if (response != null) {
                        // State -1 is never returned to the caller. The server time is stored, the
                        // response is dropped, and the result becomes the -17 fallback with no
                        // retry here. A missing or non-numeric servertime stores 0.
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
                // Any exception while building or sending the request is swallowed here and also
                // ends in the -17 fallback.
                WelderexLogApi.exception(AppRequestApi.tag(), e)
            }
            // newInstance needs a public no-argument constructor on AppBaseRequestBean. This line
            // is outside the try, so a failure here throws out of the method.
            val result = bean ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.getInstance().getString(R.string.request_failed)
            }
            // A success (state 1) is replaced by a fresh bean with a null msg, so any message or
            // other fields from the server are dropped. Callers should test state only.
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
            // "voice" is sent as 1 or 0, not as a boolean.
            val jsonBeanParamsFun = { params: JSONObject ->
                params.put("mob", mob)
                params.put("voice", if (isVoice) 1 else 0)
            }

            val urlPath = "autobind.php?"
            val url = AppUrlHelper.buildUrl(
                "passport.",
                urlPath,
                WelderexAppEnvApi.ts
            )

            // This follows the same request flow as getForgetPwdVcode. Session fields are sent
            // only for a logged-in uid, and nothing is sent without a client id. Endpoint params
            // are put last, so "mob" here overrides the session mobile. Every failure or state -1
            // ends in state -17.
            var bean: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag(),
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = AppRequestApi.clientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.addCommonParams(cdataJson)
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
                            val sdata = AppRequestApi.requestString(url) { requestUrl ->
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
                                    WelderexLogApi.eLog("${AppRequestApi.tag()}->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(AppRequestApi.tag(), e)
                                    null
                                }
                            }
                        }
                        if (data != null) {
                            AppRequestApi.onApiCallSuccess(url)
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
                WelderexLogApi.exception(AppRequestApi.tag(), e)
            }
            val result = bean ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.getInstance().getString(R.string.request_failed)
            }
            // State 1 is collapsed to a bare bean with a null msg, as in getForgetPwdVcode.
            return if (result.state == 1) AppBaseRequestBean(1, null) else result
        }

        /**
         * 用户改绑手机号
         */
        fun getUnBindMobileVcode(mob: String, optTypeVcode: Boolean): AppBaseRequestBean {
            // "opttype" is added only when optTypeVcode is true. "mob" is always sent, and because
            // it is put after the session fields, it replaces the logged-in user's mobile.
            val jsonBeanParamsFun = { params: JSONObject ->
                if (optTypeVcode) {
                    params.put("opttype", "vcode")
                }
                params.put("mob", mob)
            }

            val urlPath = "update.php?"
            val url = AppUrlHelper.buildUrl(
                "passport.",
                urlPath,
                WelderexAppEnvApi.ts
            )

            // Same flow and failure mapping as getForgetPwdVcode: state -1 and all failures end in
            // state -17.
            var bean: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag(),
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = AppRequestApi.clientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.addCommonParams(cdataJson)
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
                            val sdata = AppRequestApi.requestString(url) { requestUrl ->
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
                                    WelderexLogApi.eLog("${AppRequestApi.tag()}->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(AppRequestApi.tag(), e)
                                    null
                                }
                            }
                        }
                        if (data != null) {
                            AppRequestApi.onApiCallSuccess(url)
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
                WelderexLogApi.exception(AppRequestApi.tag(), e)
            }
            val result = bean ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.getInstance().getString(R.string.request_failed)
            }
            // State 1 is collapsed to a bare bean with a null msg, so server fields on success are
            // dropped.
            return if (result.state == 1) AppBaseRequestBean(1, null) else result
        }


        fun login(
            binding: LoginBinding,
            registerId: String?,
            thirdToken: String?,
            thirdOpenId: String?,
            guard: LoginGuard
        ): AccountLoginBean {
            val mob = binding.getMobile()
            // A binding with no login type falls back to 6.
            val loginType = binding.getLoginType() ?: 6
            // The four leading arguments are always null from this entry point. Only the mobile,
            // login type, registerId, third-party token and open id, guard and binding are passed
            // through.
            return this.loginAndAuth(null, null, null, null, mob, loginType, null, registerId, thirdToken, thirdOpenId, guard, binding)
        }



   }

}
