package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.account.repo.network.pojo.AccountWxLoginBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AccountR
import welderex.hub.FrameworkR
import org.json.JSONObject

class AccountRequestApi {

    companion object {

        private val baseUrl by lazy { NetConfig.getInstance().getServerDomainBaseUrl().replace(".", "") }

        fun updatePwd(pwd: String, newpwd: String): AppBaseRequestBean {
            val filler: (JSONObject) -> Unit = PwdCodesFiller(pwd, newpwd)
            val url = AppUrlHelper.buildUrl("passport.", "updatepwd.php?", WelderexAppEnvApi.ts)

            // Posts the login data plus the filler's fields; a missing or time-rejected answer
            // becomes a local error bean (state -17).
            val bean: AccountLoginBean = run jsonBeanRequest@{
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
                    val cid = AppRequestApi.cid
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.fillCommonParams(cdataJson)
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
                                    val sdata = AppRequestApi.requestServerData(url) { requestUrl ->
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
                                if (result != null) {
                                    AppRequestApi.onApiCalled(url)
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
                AccountLoginBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.getInstance().getString(FrameworkR.string.request_error)
                }
            }

            if (bean.state == 1) {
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
            val userInfo = WelderexAppAccountApi.loginUserInfo
            val body: (JSONObject) -> Unit = AccountInfoFiller(
                lastName, userInfo,
                bornYear, city2, city3, logo, logoBase64, logoExt, interestKey, interestValue, lastNameFlowStr, articleId)
            val url = AppUrlHelper.buildUrl("uc.", "ui.php?", WelderexAppEnvApi.ts)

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
                    val cid = AppRequestApi.cid
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.fillCommonParams(cdataJson)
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
                                    val sdata = AppRequestApi.requestServerData(url) { requestUrl ->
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
                                if (result != null) {
                                    AppRequestApi.onApiCalled(url)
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
                    msg = AppBaseApplication.getInstance().getString(FrameworkR.string.request_error)
                }
            }

            if (beanResponse.state == 1) {
                WelderexAppAccountApi.saveUserInfo(userInfo)
                return AppBaseRequestBean(1, null)
            } else {
                return beanResponse
            }
        }

        //第二步：通过code获取access_token
        fun getWxAccessToken(appId: String?, secret: String?, code: String): AccountWxLoginBean {
            try {
                var accessUrl =
                    "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId +
                            "&secret=" + secret + "&code=" + code +
                            "&grant_type=authorization_code"
                // the app secret is kept out of the log
                WelderexLogApi.error(tag, "accessToken url: " + accessUrl.replace("&secret=$secret&", "&secret=***&"))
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
                if (bean != null) {
                    if (bean.unionid.isNullOrEmpty()) {
                        return AccountWxLoginBean().apply {
                            state = -17
                            msg = AppBaseApplication.getInstance().getString(AccountR.string.wx_login_error)
                        }
                    }
                    bean.state = 1

                    return bean
                }
            } catch (em: Exception) {
                WelderexLogApi.exception(tag, em)
            }

            return AccountWxLoginBean().apply {
                state = -17
                msg = AppBaseApplication.getInstance().getString(AccountR.string.wx_login_error)
            }
        }

        //第三步：通过access_token调用接口获取用户个人信息
        fun getWxUserInfo(openId: String?, accessToken: String?): AccountWxLoginBean {
            try {
                var userInfoUrl =
                    "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken +
                            "&openid=" + openId + "&lang=zh-CN"
                // the access token is kept out of the log
                WelderexLogApi.error(
                    tag,
                    "userinfo url: " + userInfoUrl.replace("access_token=$accessToken&", "access_token=***&")
                )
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
                            msg = AppBaseApplication.getInstance().getString(AccountR.string.wx_login_error)
                        }
                    }
                    bean.state = 1

                    return bean
                }
            } catch (em: Exception) {
                WelderexLogApi.exception(tag, em)
            }

            return AccountWxLoginBean().apply {
                state = -17
                msg = AppBaseApplication.getInstance().getString(AccountR.string.wx_login_error)
            }
        }
    }
}
