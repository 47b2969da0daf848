package com.welderex.framework.repo.network.api

import android.content.Intent
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.PayReceiptNotifyBean
import com.welderex.framework.repo.network.pojo.ReNewBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.squareup.moshi.JsonAdapter
import welderex.hub.ApiCallLimit
import welderex.hub.AppResources
import welderex.hub.HybridUtils
import welderex.hub.PreferenceDelegate
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AppRequestApi {

    companion object {

        private val apiCallLimitMap = ConcurrentHashMap<String, ApiCallLimit>()

        /**
         * 应用APP收据通知
         * @param payCtype 支付类型
         * @param receiptData 收据数据
         */
        fun receiptDataNotify2(payCtype: String, grant:String?, grants:List<String>?, extra: String?,receiptData:String): PayReceiptNotifyBean? {
            // At least one of grant or grants must be non-empty. Otherwise no request is made and
            // null is returned, unlike later failures, which return the -17 failure bean.
            if (grant.isNullOrEmpty() && grants.isNullOrEmpty()) {
                WelderexLogApi.eLog("${getTag()}->receiptDataNotify() failed payCtype=$payCtype grant=$grant grants=$grants")
                return null
            }

            // Only "huaweipay" and "huawei_agreement" reach the Huawei endpoint. Any other
            // payCtype, including an unknown one, is sent to the Honor endpoint.
            val zUrl = if (payCtype != "huaweipay" && payCtype != "huawei_agreement") {  //荣耀支付后台通知
                "receipt_honor_notify.php?"
            } else {  //华为支付后台通知
                "receipt_huawei_notify.php?"
            }
            val param: (JSONObject) -> Unit = PurchaseTokenParams(receiptData, extra, grant, grants)
            val url = AppUrlHelper.buildUrlWithDtype("pay.", zUrl, WelderexAppEnvApi.ts)

            var result: PayReceiptNotifyBean? = null
            // Every path that does not reach return@run falls through to the failure bean below.
            // That covers no cid, empty url, rate limiting, no privacy consent, a parse failure,
            // state -1 and any exception, so result is never null after this block.
            run {
                try {
                    WelderexLogApi.debug(getTag(), "jsonBeanRequest() T::class.java=${PayReceiptNotifyBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        // A uid of "0" counts as not logged in, so uid, auth and mob are sent only
                        // for a real uid.
                        if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    val cid = getCid()
                    // Without a cid no request is sent, and the call ends with the -17 failure
                    // bean.
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        // Common params are added before the request-specific params, so a key
                        // written by the lambda replaces a common key of the same name.
                        AppUrlHelper.appendCommonParams(cdataJson)
                        param(cdataJson)
                        val cdata = cdataJson.toString()
                        result = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                            val beanClass: Class<*> = PayReceiptNotifyBean::class.java
                            val response: PayReceiptNotifyBean? = if (beanClass == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? PayReceiptNotifyBean
                            } else {
                                val sdata = requestServer(url) { requestUrl -> WelderexRequestClient.requestNetString(requestUrl, cdata, true) }
                                if (sdata.isNullOrEmpty()) {
                                    null
                                } else if (beanClass == String::class.java) {
                                    sdata as? PayReceiptNotifyBean
                                } else {
                                    try {
                                        if (!sdata.isNullOrEmpty()) {
                                            // Parse errors are caught and logged here and yield
                                            // null, which later becomes the -17 failure bean.
                                            val parsed = runCatching {
                                                val adapter: JsonAdapter<PayReceiptNotifyBean> = WelderexAppJsonApi.moshi.adapter(PayReceiptNotifyBean::class.java).nullSafe()
                                                adapter.fromJson(sdata)
                                            }
                                            parsed.exceptionOrNull()?.let {
                                                WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${PayReceiptNotifyBean::class.java}")
                                            }
                                            parsed.getOrNull()
                                        } else {
                                            null
                                        }
                                    } catch (e: Exception) {
                                        WelderexLogApi.eLog("${getTag()}->requestServerData() url=$url sdata=$sdata")
                                        WelderexLogApi.exception(getTag(), e)
                                        null
                                    }
                                }
                            }
                            // Only a parsed, non-null response is reported as succeeded. Empty
                            // bodies and parse failures are not.
                            if (response != null) {
                                onApiCallSucceeded(url)
                            }
                            response
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        val baseBean = result as? AppBaseRequestBean
                        if (baseBean != null) {
                            // A bean with state -1 is not returned. It is only used to recalibrate
                            // servertime, and the caller still gets the -17 failure bean.
                            if (baseBean.state != -1) {
                                return@run
                            }
                            // 本地时间异常时以服务器时间校准
                            WelderexAppEnvApi.servertime = baseBean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(getTag(), e)
                }
                // The bean class needs a public no-arg constructor and must extend
                // AppBaseRequestBean, or this fallback itself throws.
                val newBean = PayReceiptNotifyBean::class.java.newInstance()
                result = newBean
                val baseBean = newBean as AppBaseRequestBean
                baseBean.state = -17
                baseBean.msg = AppBaseApplication.getInstance().getString(AppResources.string.request_failed)
            }

            return result
        }

        fun renew(cookieNick: String?, cookieCode: String?, cookieAuth: String?): ReNewBean {
            // With no cookie nickname and no login there is nothing to renew. State 1 is returned
            // without a request, and the account update below is skipped.
            if (cookieNick.isNullOrEmpty() && !WelderexAppAccountApi.isLogin) {
                return ReNewBean().also { it.state = 1 }
            }

            val request: (JSONObject) -> Unit = RenewParams(cookieNick, cookieCode, cookieAuth)
            val url = AppUrlHelper.buildUrlWithDtype("passport.", "renew.php?", WelderexAppEnvApi.ts)

            var result: ReNewBean? = null
            // Same flow as receiptDataNotify2: any path that does not reach return@run, including
            // state -1, ends with a -17 ReNewBean.
            run {
                try {
                    WelderexLogApi.debug(getTag(), "jsonBeanRequest() T::class.java=${ReNewBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    val cid = getCid()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.appendCommonParams(cdataJson)
                        request(cdataJson)
                        val cdata = cdataJson.toString()
                        result = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                            val beanClass: Class<*> = ReNewBean::class.java
                            val response: ReNewBean? = if (beanClass == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? ReNewBean
                            } else {
                                val sdata = requestServer(url) { requestUrl -> WelderexRequestClient.requestNetString(requestUrl, cdata, true) }
                                if (sdata.isNullOrEmpty()) {
                                    null
                                } else if (beanClass == String::class.java) {
                                    sdata as? ReNewBean
                                } else {
                                    try {
                                        if (!sdata.isNullOrEmpty()) {
                                            val parsed = runCatching {
                                                val adapter: JsonAdapter<ReNewBean> = WelderexAppJsonApi.moshi.adapter(ReNewBean::class.java).nullSafe()
                                                adapter.fromJson(sdata)
                                            }
                                            parsed.exceptionOrNull()?.let {
                                                WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${ReNewBean::class.java}")
                                            }
                                            parsed.getOrNull()
                                        } else {
                                            null
                                        }
                                    } catch (e: Exception) {
                                        WelderexLogApi.eLog("${getTag()}->requestServerData() url=$url sdata=$sdata")
                                        WelderexLogApi.exception(getTag(), e)
                                        null
                                    }
                                }
                            }
                            if (response != null) {
                                onApiCallSucceeded(url)
                            }
                            response
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        val baseBean = result as? AppBaseRequestBean
                        if (baseBean != null) {
                            if (baseBean.state != -1) {
                                return@run
                            }
                            // 本地时间异常时以服务器时间校准
                            WelderexAppEnvApi.servertime = baseBean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(getTag(), e)
                }
                val newBean = ReNewBean::class.java.newInstance()
                result = newBean
                val baseBean = newBean as AppBaseRequestBean
                baseBean.state = -17
                baseBean.msg = AppBaseApplication.getInstance().getString(AppResources.string.request_failed)
            }

            // The block above always assigns result, so this cast never meets null.
            val reNew = result as ReNewBean
            if (reNew.state == 1) {
                val userInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                // With no logged-in user, userInfo is null, these assignments are skipped and null
                // is passed to saveUserInfo.
                userInfo?.uid = reNew.uid
                userInfo?.auth = reNew.auth
                WelderexAppAccountApi.saveUserInfo(userInfo)
                if (reNew.refresh > 0L) {
                    // refresh is multiplied by 1000 to match servertime. For example, servertime
                    // 1,700,000,000,000 with refresh 3600 stores 1,700,003,600,000. A refresh of 0
                    // or less leaves the stored value unchanged.
                    PreferenceDelegate.writeEncryptStr("0015", WelderexAppEnvApi.servertime + reNew.refresh * 1000L)
                }

                // The login broadcast, label reload and presence reset happen only when a cookie
                // nickname was passed, not when renewing an existing session.
                if (!cookieNick.isNullOrEmpty()) {
                    //发広播
                    val broadcast: Intent = Intent(AppBaseConstant.getUserLoginBroadcastAction())
                    broadcast.putExtra("user_is_login", true)
                    AppBaseApplication.getInstance().sendBroadcast(broadcast)
                    HybridUtils.reloadLabels()
                    // resetPresence is handed to WelderexAppThreadApi instead of running inline.
                    WelderexAppThreadApi.executeTask(Companion::resetPresence)
                }
            }

            return reNew
        }
    }
}
