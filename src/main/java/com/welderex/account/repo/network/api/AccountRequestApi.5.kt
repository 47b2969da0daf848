package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountThirdPartBindBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AccountResources
import welderex.hub.AppResources
import org.json.JSONObject

class AccountRequestApi {
    companion object {

        /**
         * 第三方账号绑定
         *
         * @param type 用户类型
         * @param ispmeterId 商家ID
         * @param isJsonRequest 随请求参数一并提交
         */
        fun bindThridAccount(type: Int, ispmeterId: String?, isJsonRequest: Boolean = true): AccountThirdPartBindBean {
            val params: (JSONObject) -> Unit = { cdataJson ->
                cdataJson.put("type", type)
                cdataJson.put("org", ispmeterId)
                cdataJson.put("is_json", isJsonRequest)
            }
            val url = AppUrlHelper.buildUrl("passport.", "thirdpart_bind.php?", WelderexAppEnvApi.ts)
            return jsonBeanRequest<AccountThirdPartBindBean>(url, params).let {
                when (it.state) {
                    // On success, a fresh bean carrying only state 1 is returned, and the server's
                    // other fields are dropped.
                    1 -> AccountThirdPartBindBean().apply { state = 1 }
                    -17 -> it
                    // State 4 with an empty org_acc becomes -17 with a local message. Otherwise it
                    // becomes -9999 and keeps org_acc for the caller.
                    4 -> {
                        if (it.org_acc == null || it.org_acc!!.isEmpty()) {
                            AccountThirdPartBindBean().apply {
                                state = -17
                                msg =
                                    AppBaseApplication.instance.getString(AccountResources.StringResIds.bind_org_account_empty)
                            }
                        } else {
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
            val url = AppUrlHelper.buildUrl("passport.", "update.php?", WelderexAppEnvApi.ts)
            var result = jsonBeanRequest<AppBaseRequestBean>(url, params)
            // 绑定成功
            if (result.state == 1) {
                val singLoginInfo = WelderexAppAccountApi.loginUserInfo
                singLoginInfo?.email = email
                // The email becomes the username only when no username is set yet.
                if (singLoginInfo?.username == null || singLoginInfo.username!!.isEmpty()) {
                    singLoginInfo?.username = email
                }
                WelderexAppAccountApi.saveUserInfo(singLoginInfo)
                // The server's message is dropped, and callers get state 1 with a null msg.
                result = AppBaseRequestBean(1, null)
            }
            return result
        }

        /**
         * Posts the login info, cid, common params and [params] to [url] and parses the answer as [T].
         * Returns a bean with state -17 when the request fails or the server reports state -1.
         */
        private inline fun <reified T : Any> jsonBeanRequest(url: String?, params: (JSONObject) -> Unit): T {
            try {
                WelderexLogApi.debug(
                    AppRequestApi.getTag(),
                    "jsonBeanRequest() T::class.java=" + T::class.java.toString()
                            + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null) {
                    // A uid of "0" counts as logged out, so uid, auth and mob are all left out.
                    if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                }
                val cid = AppRequestApi.getCid()
                // Without a cid nothing is sent at all.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    // Common params go in before the caller's params. JSONObject.put replaces
                    // existing keys, so a caller key with the same name wins.
                    AppUrlHelper.appendCommonParams(cdataJson)
                    params(cdataJson)
                    val cdata = cdataJson.toString()
                    val result: T? = if (!url.isNullOrEmpty()) {
                        // The call-limit check runs before the consent check. A limited call is
                        // never sent and is not counted as a success.
                        if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val response: T? = if (T::class.java == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? T
                            } else {
                                val sdata = AppRequestApi.requestServerString(url) { requestUrl ->
                                    WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                                }
                                if (!sdata.isNullOrEmpty()) {
                                    if (T::class.java == String::class.java) {
                                        sdata as? T
                                    } else {
                                        try {
                                            if (!sdata.isNullOrEmpty()) {
                                                val parsed = runCatching {
                                                    // nullSafe() turns a JSON "null" into null instead
                                                    // of throwing. Parse errors are logged, and the
                                                    // result becomes null.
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
                                                AppRequestApi.getTag() + "->requestServerData() url=" + url
                                                        + " cdata=" + cdata + " sdata=" + sdata
                                            )
                                            WelderexLogApi.exception(AppRequestApi.getTag(), e)
                                            null
                                        }
                                    }
                                } else {
                                    null
                                }
                            }
                            // A call is counted as a success only when a non-null value came back
                            // or was parsed.
                            if (response != null) {
                                AppRequestApi.onApiCallSuccess(url)
                            }
                            response
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                    } else {
                        null
                    }
                    val bean = result as? AppBaseRequestBean
                    if (bean != null) {
                        // Only a parsed AppBaseRequestBean with a state other than -1 is returned
                        // as is. State -1 recalibrates the time and then yields the -17 bean, so
                        // the caller must repeat the request itself.
                        if (bean.state != -1) {
                            return result
                        }
                        // server reports a wrong local time: calibrate with the server time
                        WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.getTag(), e)
            }
            // Reached on every failure path: empty cid or url, a limited call, no protocol
            // consent, an empty or unparseable answer, state -1, or a caught exception. T must
            // have a no-arg constructor and extend AppBaseRequestBean; otherwise this cast throws
            // out of the method.
            val failed = T::class.java.newInstance() as AppBaseRequestBean
            failed.state = -17
            failed.msg = AppBaseApplication.instance.getString(AppResources.StringResIds.request_failed)
            return failed as T
        }

    }
}
