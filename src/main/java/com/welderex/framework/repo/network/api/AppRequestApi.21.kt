package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AppResources
import welderex.hub.RequestCall
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AppRequestApi {
    companion object {
        private const val REQUEST_PREFIX = "request"

        val tag: String? by lazy { javaClass.simpleName }

        private val activeCalls = ConcurrentHashMap<String, RequestCall>()

        /**
         * Reports the [oaid] for client attribution; returns true when the server answers with state 1.
         */
        fun clientAscribe2(oaid: String): Boolean {
            // An empty oaid is rejected before any request is built.
            if (oaid.isNullOrEmpty()) {
                WelderexLogApi.nLog("clientAscribe() failed oaid=$oaid")
                return false
            }

            val params: (JSONObject) -> Unit = { cdata -> cdata.put("oaid", oaid) }
            val url1 = AppUrlHelper.buildUrl("uc.", "clientascribe.php?", WelderexAppEnvApi.ts)
            var result: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    tag,
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val userInfo = WelderexAppAccountApi.loginUserInfo
                val cdata = JSONObject()
                if (userInfo != null) {
                    // A uid of "0" counts as not logged in; auth and mob are sent only together
                    // with a real uid.
                    if (!userInfo.uid.isNullOrEmpty() && userInfo.uid != "0") {
                        cdata.put("uid", userInfo.uid)
                        cdata.put("auth", userInfo.auth)
                        cdata.put("mob", userInfo.mobile)
                    }
                }
                val cid = requestClientId()
                // Without a client id nothing is sent and the method returns false.
                if (!cid.isNullOrEmpty()) {
                    cdata.put("cid", cid)
                    // Public params are added before the caller's params, so the caller's "oaid"
                    // overwrites any public key of the same name.
                    AppUrlHelper.getPublicParams(cdata)
                    params.invoke(cdata)
                    val cdataJson = cdata.toString()
                    // Each gate (empty url, call limit, privacy consent) yields a null bean, so no
                    // request is sent and false is returned.
                    val bean: AppBaseRequestBean? = if (url1.isNullOrEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url1)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url1")
                        null
                    } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url1")
                        null
                    } else {
                        val response: AppBaseRequestBean? =
                            if (AppBaseRequestBean::class.java as Class<*> == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(
                                    url1, cdataJson, true, true
                                ) as? AppBaseRequestBean
                            } else {
                                val sdata = requestWithTimeCalibration(url1) { requestUrl ->
                                    requestServerString(requestUrl, cdataJson, true, true)
                                }
                                if (sdata.isNullOrEmpty()) {
                                    null
                                } else if (AppBaseRequestBean::class.java as Class<*> == String::class.java) {
                                    sdata as? AppBaseRequestBean
                                } else {
                                    try {
                                        val parsed = runCatching {
                                            WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java)
                                                .nullSafe().fromJson(sdata)
                                        }
                                        // Parse errors are logged and become a null result rather
                                        // than propagating.
                                        parsed.exceptionOrNull()?.let { e ->
                                            WelderexLogApi.exception(
                                                "WelderexAppJsonApi",
                                                e,
                                                "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                            )
                                        }
                                        parsed.getOrNull()
                                    } catch (e: Exception) {
                                        WelderexLogApi.eLog("$tag->requestServerData() url=$url1 cdata=$cdataJson sdata=$sdata")
                                        WelderexLogApi.exception(tag, e)
                                        null
                                    }
                                }
                            }
                        // Only calls that produced a parsed bean are recorded; empty or unparsable
                        // replies are not.
                        if (response != null) {
                            AppRequestApi.recordRequest(url1)
                        }
                        response
                    }
                    if (bean != null) {
                        // State -1 is not treated as a reply: the server time is stored and result
                        // stays null, so this call still returns false.
                        if (bean.state != -1) {
                            result = bean
                        } else {
                            // state -1: the local clock is off, calibrate it with the server time
                            val servertime = bean.servertime
                            // A missing or non-numeric servertime is stored as 0.
                            WelderexAppEnvApi.servertime = servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url1).")
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                WelderexLogApi.exception(tag, e)
            }
            // Any path that left result unset (empty client id, blocked call, parse failure, clock
            // error or exception) ends here with state -17, so the method returns true only when
            // the server answered state 1. This needs a no-arg constructor on the bean.
            val finalResult = result ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.getInstance().getString(AppResources.string.request_failed)
            }
            return finalResult.state == 1
        }

        /**
         * Opens a streaming request to [domain] and [api]
         */
        fun openWebSocket(
            domain: String,
            api: String,
            params: ((cdata: JSONObject) -> Unit)? = null,
            onMessage: (message: ByteArray) -> Unit,
            onError: (Throwable) -> Unit
        ): RequestCall? {
            val url = AppUrlHelper.buildUrl(domain, api, WelderexAppEnvApi.ts)
            return streamRequestData(url, params, onMessage, onError)
        }

        /**
         * 按域名和接口请求字符串数据
         */
        fun requestStringByDomain(
            domain: String,
            api: String,
            params: ((cdata: JSONObject) -> Unit)? = null
        ): String? {
            val url = AppUrlHelper.buildUrl(domain, api, WelderexAppEnvApi.ts)
            return AppRequestApi.requestString(url, params)
        }


        /**
         * 按域名和接口请求二进制数据
         */
        fun requestBytesByDomain(
            domain: String,
            api: String,
            params: ((cdata: JSONObject) -> Unit)? = null
        ): ByteArray? {
            val url = AppUrlHelper.buildUrl(domain, api, WelderexAppEnvApi.ts)
            return requestByteArray(url, params)
        }

        /**
         * Cancels an ongoing request
         */
        fun cancelRequest(url: String) {
            // An unknown url is a no-op; removing first means a stored call is cancelled at most
            // once.
            activeCalls.remove(url)?.cancel()
        }

        /**
         * Keeps only the low 24 bits, most significant byte first; e.g. 70000 (0x011170) gives [1,
         * 17, 112]. Bits above 23 are dropped, and bytes of 0x80 or more come out negative.
         */
        fun intToBytes(value: Int): ByteArray {
            val bytes = ByteArray(3)
            val codes = charArrayOf(
                (value shr 16 and 0xFF).toChar(),
                (value shr 8 and 0xFF).toChar(),
                (value and 0xFF).toChar(),
            )
            for (i in codes.indices) {
                bytes[i] = codes[i].code.toByte()
            }
            return bytes
        }

        /**
         * For example 7 gives "request_7".
         */
        fun buildRequestKey(reqKey: Int): String = "request_$reqKey"
    }
}
