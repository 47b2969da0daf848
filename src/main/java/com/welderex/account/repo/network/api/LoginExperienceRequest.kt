/*
 * Posts an experience request to the pay endpoint and returns the decoded AppOrderInfo. invoke
 * builds cdata in a fixed order: the stored login user's credentials, the client id, common
 * params, then this bean's uid and auth with grant and cert. It sends the request only if the URL
 * is non-empty, the call limit allows it and the user has agreed to the protocol. A reply whose
 * state is not -1 is returned. Every other path ends in a new AppOrderInfo with state -17 and the
 * request_failed text: a -1 reply, an empty client id, no or unreadable reply, or an exception.
 */
package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.R
import org.json.JSONObject

internal class LoginExperienceRequest(private val loginBean: AccountLoginBean): () -> AppOrderInfo {
    override fun invoke(): AppOrderInfo {

        // This runs after the stored user's fields are put, so its uid and auth replace them. With
        // org.json, putting a null value removes the key, so if loginBean.user is null the request
        // carries no uid or auth at all. cert is added only when the order info for appGrant is
        // authorized.
        val attachParams: (JSONObject) -> Unit = {
            //set certificate
            val orderInfo = WelderexAppAuthApi.getOrderInfo(WelderexAppEnvApi.appGrant)

            if (WelderexAppAuthApi .isAuthorize(orderInfo)) {
                it.put("cert", orderInfo!!.cert)
            }
            it.put("grant", WelderexAppEnvApi.appGrant)

            //set user's id
            it.put("uid", loginBean.user?.uid)
            //set user's auth
            it.put("auth", loginBean.user?.auth)
        }

        // A null or empty URL makes result null below, which leads to the failure bean.
        val url = AppUrlHelper.buildUrlWithDtype("pay.", "experience.php?", WelderexAppEnvApi.getTs())

        val beanClass: Class<*> = AppOrderInfo::class.java
        try {
            WelderexLogApi.debug(
                AppRequestApi.logTag,
                "jsonBeanRequest() T::class.java=$beanClass must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
            )
            val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
            val cdataJson = JSONObject()
            // only a real logged-in user ("0" is a guest) adds its credentials
            if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                cdataJson.put("uid", loginUserInfo.uid)
                cdataJson.put("auth", loginUserInfo.auth)
                cdataJson.put("mob", loginUserInfo.mobile)
            }
            // Without a client id nothing is sent and the method falls through to the failure
            // bean.
            val cid = AppRequestApi.requestClientId()
            if (!cid.isNullOrEmpty()) {
                cdataJson.put("cid", cid)
                AppUrlHelper.putCommonParams(cdataJson)
                attachParams(cdataJson)
                val cdata = cdataJson.toString()
                val result: AppOrderInfo? = if (url.isNullOrEmpty()) {
                    null
                } else if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                    null
                } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                    val response: AppOrderInfo? = if (beanClass == ByteArray::class.java) {
                        val buffer = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                        buffer as? AppOrderInfo
                    } else {
                        // requestWithTimeCalibration supplies the URL that is actually posted to;
                        // the closure only sends cdata to it.
                        val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                            WelderexRequestClient.requestNetData(requestUrl, cdata, true, true)
                        }
                        if (sdata.isNullOrEmpty()) {
                            null
                        } else if (beanClass == String::class.java) {
                            sdata as? AppOrderInfo
                        } else {
                            try {
                                if (sdata.isNullOrEmpty()) {
                                    null
                                } else {
                                    // A parse error is logged and gives null rather than throwing.
                                    // nullSafe makes a literal JSON null body decode to null.
                                    val parsed = runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppOrderInfo::class.java).nullSafe().fromJson(sdata)
                                    }
                                    parsed.exceptionOrNull()?.let {
                                        WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=$beanClass")
                                    }
                                    parsed.getOrNull()
                                }
                            } catch (e: Exception) {
                                WelderexLogApi.eLog("${AppRequestApi.logTag}->requestServerData() url=$url sdata=$sdata")
                                WelderexLogApi.exception(AppRequestApi.logTag, e)
                                null
                            }
                        }
                    }
                    // Only a decoded reply is recorded, so failed calls are not passed to
                    // recordRequest.
                    if (response != null) {
                        AppRequestApi.recordRequest(url)
                    }
                    response
                } else {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                    null
                }
                if (result is AppBaseRequestBean) {
                    // For example, state 0 is returned at once. State -1 stores the server time
                    // and then returns the failure bean rather than retrying.
                    if (result.state != -1) {
                        return result
                    }
                    // state -1: the local clock is off, calibrate it with the server time
                    WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                    WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                }
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so the caller always gets a bean back.
            WelderexLogApi.exception(AppRequestApi.logTag, e)
        }

        // no usable answer: hand back an empty bean carrying the error state
        val failedInfo = AppOrderInfo::class.java.newInstance()
        // newInstance needs a no-argument constructor, and this cast requires AppOrderInfo to be
        // an AppBaseRequestBean.
        val failedBean = failedInfo as AppBaseRequestBean
        failedBean.state = -17
        failedBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
        return failedInfo
    }
}
