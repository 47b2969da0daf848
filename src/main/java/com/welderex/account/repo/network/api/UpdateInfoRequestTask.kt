/*
 * Sends a profile update (nickname and head) for the user in loginBean and returns the server's
 * AppBaseRequestBean, or a bean with state -17 when a step inside the try fails. The cdata is
 * assembled from stored login fields, the client id and common params, and then UpdateInfoRequest
 * adds the update fields. The finished string is wrapped in UpdateInfoJsonBeanRequest, which
 * requestWithTimeCalibration invokes with the URL. Sending also requires a non-empty URL, a passed
 * call-limit check and agreement to the privacy protocol. Exceptions inside the try are logged and
 * end in the failure bean.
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
import welderex.hub.AccountProfileInfo
import welderex.hub.R
import org.json.JSONObject

/**
 * 更新用户个人资料
 *
 * @param loginBean AccountLoginBean 登录参数
 * @param userInfo AccountProfileInfo? 个人资料结构体
 */
internal class UpdateInfoRequestTask(
        private val loginBean: AccountLoginBean,
        private val userInfo: AccountProfileInfo?
) : () -> AppBaseRequestBean {

    override fun invoke(): AppBaseRequestBean {
        // Built outside the try, so a throw while building the URL propagates to the caller.
        val url = AppUrlHelper.buildUrlWithDtype("uc.", "ui.php?", WelderexAppEnvApi.getTs())
        try {
            WelderexLogApi.debug(
                AppRequestApi.logTag,
                "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
            )
            val cdataJson = JSONObject().apply {
                WelderexAppAccountApi.loginUserInfo?.apply {
                    // These fields come from the stored login user, not from loginBean, and are
                    // skipped when uid is empty or "0".
                    if (!uid.isNullOrEmpty() && uid != "0") {
                        put("uid", uid)
                        put("auth", auth)
                        put("mob", mobile)
                    }
                }
            }

            val clientId = AppRequestApi.requestClientId()
            // without a client id no request is sent and the failure bean is returned
            if (!clientId.isNullOrEmpty()) {
                cdataJson.put("cid", clientId)
                AppUrlHelper.putCommonParams(cdataJson)

                // Runs last, so the uid and auth from loginBean.user overwrite those put above.
                // For example, a stored uid "12" and a loginBean uid "34" sends "34", while a null
                // loginBean.user removes the uid key altogether.
                UpdateInfoRequest(loginBean, userInfo)(cdataJson)
                val cdata = cdataJson.toString()

                // Each gate that fails yields null, and null leads to the failure bean.
                val result: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                    null
                } else if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                    null
                } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    // The request function is invoked with the URL and sends cdata with the
                    // encryption flag set to true.
                    val sdata = AppRequestApi.requestWithTimeCalibration(url, UpdateInfoJsonBeanRequest(cdata, true))
                    val bean: AppBaseRequestBean? = if (sdata.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            runCatching {
                                // The reply is parsed into the base bean type, so only its fields
                                // are read. A JSON null body gives null, and parse errors are
                                // logged and also give null.
                                WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().fromJson(sdata)
                            }.onFailure {
                                WelderexLogApi.exception(
                                    "WelderexAppJsonApi", it,
                                    "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                )
                            }.getOrNull()
                        } catch (e: Exception) {
                            WelderexLogApi.eLog("${AppRequestApi.logTag}->requestServerData() url=$url sdata=$sdata")
                            WelderexLogApi.exception(AppRequestApi.logTag, e)
                            null
                        }
                    }
                    // The request is recorded only when a bean was parsed.
                    if (bean != null) {
                        AppRequestApi.recordRequest(url)
                    }
                    bean
                } else {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                    null
                }

                // result is already typed AppBaseRequestBean?, so this check only excludes null.
                if (result is AppBaseRequestBean) {
                    // State -1 is never returned: servertime is copied into WelderexAppEnvApi, or 0
                    // if missing or non-numeric, and then the failure bean follows.
                    if (result.state != -1) {
                        return result
                    }
                    // state -1: the local clock is off, calibrate it with the server time
                    WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                    WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(AppRequestApi.logTag, e)
        }

        // Built directly, with no cast, so AppBaseRequestBean needs a no-argument constructor.
        // State -17 and the request_failed text mark the failure.
        val failedBean = AppBaseRequestBean::class.java.newInstance()
        failedBean.apply {
            state = -17
            msg = AppBaseApplication.application.getString(R.string.request_failed)
        }
        return failedBean
    }
}
