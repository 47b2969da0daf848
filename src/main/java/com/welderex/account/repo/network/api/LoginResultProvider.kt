/*
 * Runs one login call and returns either the server's parsed AccountLoginBean or a fallback bean
 * with state -17 and a localized failure message. The body is built in stages: current user's uid,
 * auth and mob, the client id, common params, then LoginRequestBuilder's fields. A request is sent
 * only when the URL is non-empty, the call-limit check passes and the protocol has been agreed.
 * Any null result, parse failure, exception or server state -1 ends in the fallback.
 */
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
import welderex.hub.R
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class LoginResultProvider(
    private val domainRef: Ref.ObjectRef<String>,
    private val openId: String?,
    private val mobile: String?,
    private val vcode: String?,
    private val providerType: Int,
    private val password: String?,
    private val account: String?,
    private val email: String?,
    private val aliFlashToken: String?,
    private val flashMobile: String?,
    private val flashTicket: String?
) : () -> AccountLoginBean {

    override fun invoke(): AccountLoginBean {
        // The domain is read from the shared Ref when invoked, not when constructed, so a caller
        // can change it up to that moment.
        val domain = domainRef.element
        val entityCreator: (JSONObject) -> Unit = LoginRequestBuilder(
            openId,
            mobile,
            vcode,
            providerType,
            password,
            account,
            email,
            aliFlashToken,
            flashMobile,
            flashTicket
        )
        // A null or empty URL skips the request and yields the fallback.
        val requestUrl = AppUrlHelper.buildUrlWithDtype("passport.", domain, WelderexAppEnvApi.getTs())
        val beanClass: Class<*> = AccountLoginBean::class.java
        try {
            WelderexLogApi.debug(
                AppRequestApi.logTag,
                "jsonBeanRequest() T::class.java=${AccountLoginBean::class.java}" +
                    " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
            )
            val loginUserInfo = WelderexAppAccountApi.loginUserInfo
            val cdataJson = JSONObject()
            // A uid of "0", null or empty counts as not logged in, so no identity keys are sent.
            if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                cdataJson.put("uid", loginUserInfo.uid)
                cdataJson.put("auth", loginUserInfo.auth)
                cdataJson.put("mob", loginUserInfo.mobile)
            }
            val cid = AppRequestApi.requestClientId()
            // Without a client id nothing is sent and the fallback is returned.
            if (!cid.isNullOrEmpty()) {
                cdataJson.put("cid", cid)
                AppUrlHelper.putCommonParams(cdataJson)
                // Runs after the common params, so any key the builder writes replaces an earlier
                // one with the same name, and a null mobile removes the mob set above.
                entityCreator(cdataJson)
                val cdata = cdataJson.toString()
                val result: AccountLoginBean? = if (requestUrl.isNullOrEmpty()) {
                    null
                } else if (!AppRequestApi.onApiCallLimitedCheck(requestUrl)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$requestUrl")
                    null
                } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                    val bean: AccountLoginBean? = if (beanClass == ByteArray::class.java) {
                        val bytes = WelderexRequestClient.requestNetBuffer(requestUrl, cdata, true, true)
                        bytes as? AccountLoginBean
                    } else {
                        // The body is passed with the encryption flag set to true.
                        val sdata = AppRequestApi.requestWithTimeCalibration(requestUrl, LoginNetDataRequest(cdata, true))
                        if (sdata.isNullOrEmpty()) {
                            null
                        } else if (beanClass == String::class.java) {
                            (sdata as Any) as? AccountLoginBean
                        } else {
                            try {
                                if (!sdata.isNullOrEmpty()) {
                                    // A malformed reply is caught here, logged and turned into
                                    // null instead of throwing.
                                    val parseResult = runCatching {
                                        val adapter = WelderexAppJsonApi.moshi
                                            .adapter(AccountLoginBean::class.java)
                                            .nullSafe()
                                        adapter.fromJson(sdata)
                                    }
                                    parseResult.exceptionOrNull()?.let {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() type=${AccountLoginBean::class.java}"
                                        )
                                    }
                                    parseResult.getOrNull()
                                } else {
                                    null
                                }
                            } catch (e: Exception) {
                                WelderexLogApi.eLog("${AppRequestApi.logTag}->requestServerData() url=$requestUrl")
                                WelderexLogApi.exception(AppRequestApi.logTag, e)
                                null
                            }
                        }
                    }
                    // Only a successfully parsed reply is recorded for the call-limit bookkeeping.
                    if (bean != null) {
                        AppRequestApi.recordRequest(requestUrl)
                    }
                    bean
                } else {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$requestUrl")
                    null
                }
                // A null result, or one that is not an AppBaseRequestBean, goes to the fallback.
                if (result is AppBaseRequestBean) {
                    // Every state except -1 is returned unchanged, error states included; state 0,
                    // for example, goes straight back to the caller.
                    if (result.state != -1) {
                        return result
                    }
                    // state -1: the local clock is off, take the server time
                    WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                    WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$requestUrl).")
                }
            }
        } catch (e: Exception) {
            // Exceptions anywhere in building or sending are logged and swallowed, leading to the
            // fallback.
            WelderexLogApi.exception(AppRequestApi.logTag, e)
        }
        // Built through the no-argument constructor; the cast below requires AccountLoginBean to
        // extend AppBaseRequestBean.
        val fallback = AccountLoginBean::class.java.newInstance()
        val bean = fallback as AppBaseRequestBean
        bean.state = -17
        bean.msg = AppBaseApplication.application.getString(R.string.request_failed)
        return fallback
    }
}
