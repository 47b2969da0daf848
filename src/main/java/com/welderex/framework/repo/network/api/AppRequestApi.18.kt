package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.OrderRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.ApiCallCounter
import welderex.hub.AppResources
import welderex.hub.RequestCacheEntry
import welderex.hub.ResponseCacheStore
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

// This file shows part 17 of 20 of the class AppRequestApi: its companion object, which builds,
// sends and caches requests. Members it uses that other parts declare:
//   fun fetchServerData(url: String, request: (String) -> String): String?
//   fun getCid(): String?
//   fun getCacheGroup(gtypeId: Int): String
//   fun getTag(): String
class AppRequestApi {

    companion object {

        /**
         * 请求缓存
         */
        private val requestCache = ConcurrentHashMap<String, RequestCacheEntry>()

        /**
         * 把请求回来的结果写入本地cache
         */
        fun cacheResponse(requestCacheKey: String, responseData: String) {
            // Storage errors are logged and swallowed, so a failed cache write never reaches the
            // caller.
            runCatching {
                val gtypeId = WelderexAppEnvApi.gtypeId
                val ts = WelderexAppEnvApi.ts
                ResponseCacheStore.save(getCacheGroup(gtypeId), requestCacheKey, responseData, ts)
            }.onFailure {
                WelderexLogApi.exception(AppRequestApi.getTag(), it)
            }
        }

        /**
         * 转换成json
         */
        inline fun <reified T> jsonBeanRequest3(domain: String, api: String, noinline block: ((JSONObject) -> Unit)?): T {
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.ts)
            try {
                WelderexLogApi.debug(getTag(), "jsonBeanRequest() T::class.java=" + T::class.java
                        + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")

                //step:0 check already login in app
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val jparams = JSONObject()
                // Account fields are sent only for a logged-in user, and a uid of "0" counts as
                // not logged in.
                if (loginUserInfo != null
                        && !loginUserInfo.uid.isNullOrEmpty()
                        && loginUserInfo.uid != "0") {
                    //在json中增加如下参数
                    jparams.put("uid", loginUserInfo.uid)
                    jparams.put("auth", loginUserInfo.auth)
                    jparams.put("mob", loginUserInfo.mobile)
                }
                val cid = getCid()
                // Without a cid, no request is sent. The cid and the common params are put before
                // block runs, so block can overwrite any of those keys.
                if (!cid.isNullOrEmpty()) {
                    //add common request params after s
                    jparams.put("cid", cid)
                    AppUrlHelper.putCommonParams(jparams)
                    block?.invoke(jparams)
                    val cdata = jparams.toString()
                    var result: T?
                    if (url.isNullOrEmpty()) {
                        result = null
                    } else if (!onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        result = null
                    } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        result = null
                    } else {
                        // A ByteArray result skips fetchServerData and JSON parsing, and the raw
                        // buffer is returned as it is.
                        if (ByteArray::class.java == T::class.java) {
                            //处理ByteArray.class
                            result = WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as T
                        } else {
                            val jsonStr = fetchServerData(url) { requestUrl ->
                                WelderexRequestClient.requestNet(requestUrl, cdata, true)
                            }
                            if (jsonStr.isNullOrEmpty()) {
                                result = null
                            } else if (String::class.java == T::class.java) {
                                //处理String.class
                                result = jsonStr as T
                            } else {
                                try {
                                    result = if (jsonStr.isNullOrEmpty()) {
                                        null
                                    } else {
                                        runCatching {
                                            // With nullSafe, a JSON null gives null. Parse errors
                                            // are logged along with the payload and also become
                                            // null.
                                            val adapter = WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe()
                                            adapter.fromJson(jsonStr)
                                        }.onFailure {
                                            WelderexLogApi.exception("WelderexAppJsonApi", it,
                                                    "fromJson() jsonStr=" + jsonStr + " type=" + T::class.java)
                                        }.getOrNull()
                                    }
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog(getTag() + "->requestServerData() url=" + url + " sdata=" + jsonStr)
                                    WelderexLogApi.exception(getTag(), e)
                                    result = null
                                }
                            }
                        }
                        // Only non-null results are counted toward the limits in
                        // onApiCallLimitedCheck, so failed calls do not use up the allowance.
                        if (result != null) {
                            AppRequestApi.recordRequest(url)
                        }
                    }
                    if (result is AppBaseRequestBean) {
                        // State -1 means the local time is abnormal. The server time is stored (0
                        // when it is missing or not numeric), and the call falls through to the
                        // -17 result instead of returning the bean.
                        if (result.state != -1) {
                            return result
                        }
                        //本地时间异常
                        WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(getTag(), e)
            }
            // Every path that does not return earlier ends here: an empty url, a missing cid, a
            // refused limit or protocol check, an empty or unparsable response, state -1, or a
            // caught exception. Callers get a new T with state -17 and the network error text,
            // never null, so T needs a no-argument constructor and must extend AppBaseRequestBean.
            val t = T::class.java.newInstance()
            (t as AppBaseRequestBean).state = -17
            t.msg = AppBaseApplication.appContext().getString(AppResources.StringResIds.networkError)
            return t
        }

        /**
         * Requests订单
         */
        fun requestOrder(orderid: String?): AppBaseRequestBean {

            val result: AppBaseRequestBean
            // A null or empty orderid gets the same -17 network error bean, and no request is
            // made.
            if (orderid.isNullOrEmpty()) {
                return OrderRequestBean().apply {
                    state = -17
                    msg = AppBaseApplication.appContext().getString(AppResources.StringResIds.networkError)
                }
            } else {
                //check if haidiimall order
                val isWelderexMallOrder = WelderexAppEnvApi.isWelderexMallOrder(orderid)
                // Mall orders go to mall. mallorder.php, and all others go to pay. order.php. Both
                // send orderid in the body.
                if (isWelderexMallOrder) {
                    result = AppRequestApi.jsonBeanRequest3<AppBaseRequestBean>(domain = "mall.", api = "mallorder.php?",
                            block = { jparams -> jparams.put("orderid", orderid) })
                } else {
                    result = AppRequestApi.jsonBeanRequest3<AppBaseRequestBean>(domain = "pay.", api = "order.php?",
                            block = { jparams -> jparams.put("orderid", orderid) })
                }
            }

            return result

        }

        /**
         * 检查是否允许调用
         */
        fun onApiCallLimitedCheck(url: String): Boolean {
            if (url.contains("getcid.php?")) {
                // getcid and centerdict read the same ApiCallCounter. After 10 recorded calls,
                // getcid is refused, while centerdict is still allowed until the count reaches
                // 100.
                return ApiCallCounter.getInstance().getCount() < 10
            }
            if (url.contains("centerdict.php?")) {
                return ApiCallCounter.getInstance().getCount() < 100
            }
            return true

        }

        /**
         * 记录请求次数
         */
        fun recordRequest(url: String) {
            if (url.contains("getcid.php?")) {
                ApiCallCounter.getInstance().increase()
            } else if (url.contains("centerdict.php?")) {
                ApiCallCounter.getInstance().increase()
            }
        }
    }
}
