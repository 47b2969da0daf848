package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountUserBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AppResources
import org.json.JSONObject

class AccountRequestApi private constructor() {

    companion object {

        fun unBindMobile(mob: String, vcode: String): AppBaseRequestBean {
            val bean = requestJsonBean(
                AppBaseRequestBean::class.java,
                AppUrlHelper.buildUrlWithDtype("passport.", "update.php?", WelderexAppEnvApi.ts)
            ) { cdataJson ->
                cdataJson.put("mob", mob)
                cdataJson.put("vcode", vcode)
            }
            // On success, returns a fresh bean with state 1 instead of the parsed reply. Any other
            // state returns the reply unchanged.
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        /**
         * 解绑三方账号
         * */
        fun unbindThridAccount(accountChannel: String): AppBaseRequestBean {
            val bean = requestJsonBean(
                AppBaseRequestBean::class.java,
                AppUrlHelper.buildUrlWithDtype("passport.", "unbind.php?", WelderexAppEnvApi.ts)
            ) { cdataJson ->
                cdataJson.put("channel", accountChannel)
            }
            // Same success mapping as unBindMobile: state 1 gives a fresh bean, other states
            // return the reply.
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        fun updateLoginUserInfo(): AppBaseRequestBean {
            val bean = requestJsonBean(
                AccountUserBean::class.java,
                AppUrlHelper.buildUrlWithDtype("uc.", "ui.php?", WelderexAppEnvApi.ts)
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
            try {
                WelderexLogApi.debug(
                    AppRequestApi.getTag(),
                    "jsonBeanRequest() T::class.java=$clazz must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                if (loginUserInfo != null) {
                    val uid = loginUserInfo.uid
                    // A uid of "0" counts as not logged in, so uid, auth and mob are all omitted.
                    if (!uid.isNullOrEmpty() && uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                }
                val cid = AppRequestApi.getCid()
                // Without a cid no request is sent at all.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.appendCommonParams(cdataJson)
                    // Runs after the login and common fields, so a request field replaces the same
                    // key. For example, unBindMobile's "mob" overrides the login user's mobile.
                    cdataBuilder?.invoke(cdataJson)
                    val cdata = cdataJson.toString()
                    val received: T? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        val parsed: T? = if (clazz == ByteArray::class.java) {
                            val bs = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                            if (clazz.isInstance(bs)) clazz.cast(bs) else null
                        } else {
                            val sdata = AppRequestApi.requestServerData(url) { requestUrl ->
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
                                            // nullSafe() turns a JSON null reply into null instead
                                            // of an exception. Parse errors are logged and also
                                            // give null.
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
                                        AppRequestApi.getTag() + "->requestServerData() url=" + url +
                                                " cdata=" + cdata + " sdata=" + sdata
                                    )
                                    WelderexLogApi.exception(AppRequestApi.getTag(), e)
                                    null
                                }
                            }
                        }
                        // Only calls that yield a parsed result are recorded, so failed calls do
                        // not count toward the call limit.
                        if (parsed != null) {
                            AppRequestApi.recordApiCall(url)
                        }
                        parsed
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    // Only AppBaseRequestBean replies are returned directly. A reply with state -1
                    // is never returned and ends as the -17 bean.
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
                WelderexLogApi.exception(AppRequestApi.getTag(), e)
            }
            // Reached on every failed path: no cid, empty url, call limit, protocol not agreed, no
            // parsed reply, state -1 or an exception. clazz must have a no-arg constructor and
            // extend AppBaseRequestBean, or this throws outside the try.
            val errorBean = clazz.newInstance()
            val baseBean = errorBean as AppBaseRequestBean
            baseBean.state = -17
            baseBean.msg = AppBaseApplication.getApp().getString(AppResources.StringResIds.request_failed)
            return errorBean
        }
    }
}
