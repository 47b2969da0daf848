package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppStringApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.GenCouponBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AppEventReporter
import welderex.hub.AppPromotionStore
import welderex.hub.AppResourceStore
import welderex.hub.CachedRequest
import welderex.hub.R
import welderex.hub.RequestHeaders
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AppRequestApi {
    companion object {
        private val lazyValue = lazy {
            AppRequestApi::class.java.simpleName
        }

        private const val requestTag = "request"
        private val requestCache = ConcurrentHashMap<String, CachedRequest>()

        /**
         * 重新生成优惠券，成功时补充优惠活动的使用条件并上报结果
         *
         * @param nid 优惠券nid
         * @param grant 派发参数
         * @return 请求结果；失败时为state=-17的对象
         */
        fun genCoupon2(
            nid: String, grant: String,
            original_uid: String?, phones_list: MutableList<GenCouponBean?>?,
            kline: Boolean?
        ): GenCouponBean {
            // 写入优惠券相关的请求参数
            val fillParams: (JSONObject) -> Unit = { json ->
                json.put("nid", nid)
                json.put("grant", grant)
                kline?.let { json.put("kline", it) }
                original_uid?.let { json.put("original_uid", it) }
                phones_list?.let { json.put("phones_list", JSONArray(it)) }
            }
            // A null or empty url skips the request, so the call ends with the state=-17 fallback
            // bean.
            val url = AppUrlHelper.getWelderexApiUrl(
                "grant.",
                "addexpgethongbao.php?",
                WelderexAppEnvApi.getTs()
            )
            var data: GenCouponBean? = null
            try {
                WelderexLogApi.debug(
                    getTag(),
                    "jsonBeanRequest() T::class.java=${GenCouponBean::class.java}" +
                        " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                if (loginUserInfo != null) {
                    // A uid of "0" counts as logged out, so uid, auth and mob are sent only for a
                    // real account.
                    if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                }
                val cid = requestClientId()
                // Without a client id nothing is sent, and the result is the state=-17 fallback.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.appendCommonParams(cdataJson)
                    // Coupon fields are written after the common params, so JSONObject.put lets
                    // them replace any common key with the same name.
                    fillParams(cdataJson)
                    val cdata = cdataJson.toString()
                    var result: GenCouponBean? = null
                    if (!url.isNullOrEmpty()) {
                        if (!isRequestAllowed(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestNetData(requestUrl, cdata, true, true, null).orEmpty()
                            }
                            result = if (!sdata.isNullOrEmpty()) {
                                try {
                                    runCatching {
                                        WelderexAppJsonApi.moshi.adapter(GenCouponBean::class.java).nullSafe()
                                            .fromJson(sdata)
                                    }.onFailure { e ->
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi", e,
                                            "fromJson() jsonStr=$sdata type=${GenCouponBean::class.java}"
                                        )
                                    }.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog(getTag() + "->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(getTag(), e)
                                    null
                                }
                            } else {
                                null
                            }
                            // The call counts as a request only when the response parsed into a
                            // bean; empty or unparsable replies are not counted.
                            if (result != null) {
                                // 记录API请求
                                recordRequest(url)
                            }
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the examplecorp privacy policy. url=$url")
                        }
                    }
                    val baseBean = result as? AppBaseRequestBean
                    if (baseBean != null) {
                        // State -1 means the local clock is off. The server time is stored for
                        // calibration and data stays null, so the caller gets state=-17 and not
                        // this bean.
                        if (baseBean.state != -1) {
                            data = result
                        } else {
                            // 本地时间异常时用服务器时间校准
                            WelderexAppEnvApi.servertime = baseBean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(getTag(), e)
            }
            // This sits outside the try. GenCouponBean needs a no-arg constructor and must extend
            // AppBaseRequestBean, or this throws to the caller.
            val bean: GenCouponBean = data ?: run {
                val failed = GenCouponBean::class.java.newInstance() as AppBaseRequestBean
                failed.state = -17
                failed.msg = AppBaseApplication.getInstance().getString(R.string.request_error_msg)
                failed as GenCouponBean
            }
            if (bean.isSuccess) {
                WelderexLogApi.dLog("[EVENT] genCoupon() success")
                bean.nid = nid
                val couponInfo = AppPromotionStore.getCouponInfo(nid)
                bean.list?.forEach { item ->
                    item.nid = nid
                    // With no coupon info for this nid, these item fields are set to null,
                    // overwriting anything parsed from the response.
                    item.applylist = couponInfo?.condition?.applylist
                    item.applyall = couponInfo?.condition?.applyall
                    item.couponname = couponInfo?.condition?.couponname
                }
                // The bean-level conditions are only written when coupon info exists, unlike the
                // per-item fields above.
                couponInfo?.apply {
                    bean.applylist = condition?.applylist
                    bean.applyall = condition?.applyall
                    bean.couponname = condition?.couponname
                }
                // An empty indent gives compact JSON. The json is null if serialization fails, and
                // the report is still sent.
                val indent = ""
                val json = runCatching {
                    val adapter = WelderexAppJsonApi.moshi.adapter(GenCouponBean::class.java).nullSafe()
                    (if (indent.isEmpty()) adapter else adapter.indent(indent)).toJson(bean)
                }.onFailure { e ->
                    WelderexLogApi.exception("WelderexAppJsonApi", e)
                }.getOrNull()
                AppEventReporter.report(0, "1203", json)
            }
            return bean
        }

        /**
         * https request api to string
         *
         * @param url The url of need request server data.
         * @param cdata Client data.
         * @return Return value,如果失败则为null
         */
        fun requestString(url: String, cdata: String?, staticValue: Boolean): String? {
            try {
                // A null cdata is sent as an empty string.
                val clientData = cdata ?: ""
                if (url.isEmpty()) {
                    return null
                }
                if (!isRequestAllowed(url)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                    return null
                }

                if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the examplecorp privacy policy. url=$url")

                    return null
                }
                val sdata = requestWithTimeCalibration(url) { requestUrl ->
                    WelderexRequestClient.requestNetData(requestUrl, clientData, staticValue, true, null).orEmpty()
                }
                // An empty response returns null, just like a failure, and is not recorded.
                if (!sdata.isNullOrEmpty()) {

                    // 记录API请求
                    recordRequest(url)

                    return sdata
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(getTag(), e)
            }
            return null
        }

        /**
         * 用户同意隐私协议后请求字符串数据
         *
         * @param url   请求地址
         * @param cdata 请求参数
         */
        fun requestNetText(url: String?, cdata: String, ciphertext: Boolean, dlog: Boolean, heads: RequestHeaders?): String? {
            // This path only checks the privacy consent. It skips the rate limit, time calibration
            // and request recording.
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the examplecorp privacy policy. url=$url")
                return null
            }
            return WelderexRequestClient.requestNetData(url, cdata, ciphertext, dlog, heads)
        }

        /**
         * 用户同意隐私协议后以字节数组参数请求字符串数据
         *
         * @param url      请求地址
         * @param cdata    请求参数
         */
        fun requestNetBytes(
            url: String?,
            cdata: ByteArray,
            ciphertext: Boolean
        ): String? {
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the examplecorp privacy policy. url=$url")
                return null
            }

            // A null or empty url goes straight to the client without time calibration.
            if (url.isNullOrEmpty()) {
                return WelderexRequestClient.requestNetData(url, cdata, ciphertext)
            }
            return requestWithTimeCalibration(url) { requestUrl ->
                WelderexRequestClient.requestNetData(requestUrl, cdata, ciphertext).orEmpty()
            }
        }

        /**
         * 读取本地缓存的请求数据
         * @param requestCacheKey 缓存数据对应的key
         * @param expires 本地缓存有效期(秒)
         * @return 未过期的缓存数据或者null
         */
        fun readCachedString(requestCacheKey: String, expires: Long): String? {
            runCatching {
                val info = AppResourceStore.getResourceValue(
                    buildRequestKey(WelderexAppEnvApi.gtypeId),
                    requestCacheKey
                )
                if (info != null && info.resValue != null) {
                    // resValueMd5 is read as the store time in seconds. A missing or non-numeric
                    // value treats the cache as expired.
                    val originTime = info.resValueMd5?.toLongOrNull()
                    // servertime is in milliseconds, so it is divided down to seconds to match.
                    val now = WelderexAppEnvApi.servertime / 1000
                    // Example: stored at 1000, expires 300. At 1299 the entry is still served, and
                    // from 1300 on it is expired.
                    if (originTime != null && now - originTime < expires) {
                        // This return leaves readCachedString itself, because runCatching is
                        // inline.
                        return WelderexAppStringApi.getSafeString(info.resValue)
                    }
                }
            }.onFailure { e ->
                WelderexLogApi.exception(getTag(), e)
            }
            return null
        }


    }
}
