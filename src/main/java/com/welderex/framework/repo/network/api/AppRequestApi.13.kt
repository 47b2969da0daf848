package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.framework.repo.network.pojo.AliyunAccessTokenRequestBean
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AppResources
import welderex.hub.JsonUtils
import welderex.hub.PreferenceDelegate
import welderex.hub.StreamRequest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AppRequestApi {

    companion object {

        private const val MODULE_NAME = "request"

        val logTag: String by lazy { AppRequestApi::class.java.simpleName }

        // Running stream requests, keyed by request
        private val streamRequests = ConcurrentHashMap<String, StreamRequest>()

        /**
         * AGENT请求(isUseStreamRequest为true时使用Stream流交互).
         */
        @JvmStatic
        fun requestAgent(
                @Suppress("SameParameterValue") isUseStreamRequest: Boolean,
                agent: AppUrlConstant.AppAgentWorkflow,
                prompt: String,
                onMessage: (Boolean, String?, String?) -> Unit,
                onError: (Throwable) -> Unit,
                tryCancel: ((() -> Unit) -> Unit)? = null,
                fillerJsonCb: ((JSONObject) -> Unit)? = null
        ) {
            lateinit var filler: (JSONObject) -> Unit
            if (isUseStreamRequest) {
                // A supplied fillerJsonCb replaces this default entirely, so prompt is then sent
                // only if the callback adds it.
                filler = fillerJsonCb ?: { json -> json.put("prompt", prompt) }
                var streamRequest: StreamRequest? = null
                tryCancel?.invoke { streamRequest?.cancel() }
                streamRequest = requestAgentStream("agentify.", agent.api, filler, { bytes ->
                    try {
                        // Each stream chunk is reported with the done flag false. An exception
                        // thrown by onMessage is passed to onError and does not escape into the
                        // stream callback.
                        onMessage.invoke(false, String(bytes), null)
                    } catch (e: Exception) {
                        onError.invoke(e)
                    }
                }, onError)
            } else {
                filler = fillerJsonCb ?: { json -> json.put("prompt", prompt) }
                val jsonStr = requestAgentText("agentify.", agent.api, filler)
                val jsonObj = jsonStr?.let { JsonUtils.parseJSONObject(it) }
                // Only state 1 counts as success. A null response or unparsable JSON goes to
                // onError with an empty message.
                if (jsonObj?.optInt("state") == 1) {
                    onMessage.invoke(true, jsonStr, null)
                } else {
                    onError.invoke(IllegalStateException(jsonObj?.optString("msg") ?: ""))
                }
            }
        }

        /**
         * 智能语法点提取(可选使用Stream流交互)
         */
        @JvmStatic
        fun requestGrammarPoints(@Suppress("SameParameterValue") isUseStreamRequest: Boolean,
                                 sentence: String,
                                 onMessage: (Boolean, String?, String?) -> Unit,
                                 onError: (Throwable) -> Unit
        ) {
            // The stream and non-stream paths use different workflow entries, so the flag picks
            // the endpoint as well as the transport.
            if (isUseStreamRequest) {
                requestAgent(
                        true,
                        AppUrlConstant.AppAgentWorkflow.AGENT_REQ_GRAMMAR_POINTS_STREAM,
                        sentence, onMessage, onError)
            } else {
                requestAgent(
                        false,
                        AppUrlConstant.AppAgentWorkflow.AGENT_REQ_GRAMMAR_POINTS,
                        sentence, onMessage, onError)
            }
        }

        @Suppress("unused")
        @JvmStatic
        fun sendLabelData(labelData: JSONArray): Boolean {
            val filler: (JSONObject) -> Unit = { json -> json.put("data", labelData) }
            val url = AppUrlHelper.buildUrl("log.", "applog.php?", WelderexAppEnvApi.ts)
            val nd: AppBaseRequestBean = run request@{
                try {
                    WelderexLogApi.debug(logTag, "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    // User fields are sent only for a logged-in user whose uid is non-empty and
                    // not "0".
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val cid = getCid()
                    // Without a cid no request is sent, and the call ends in the state -17
                    // fallback below.
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        // Common params go in before the filler, so a filler key with the same
                        // name replaces the common value.
                        AppUrlHelper.fillCommonParams(cdataJson)
                        filler.invoke(cdataJson)
                        val cdata = cdataJson.toString()
                        val bean: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = fetchServerText(url) { requestUrl ->
                                WelderexRequestClient.requestNetBuffer(requestUrl, cdata, true, true)?.let { String(it) } ?: ""
                            }
                            val data: AppBaseRequestBean? = if (sdata.isNullOrEmpty()) {
                                null
                            } else {
                                try {
                                    runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().fromJson(sdata)
                                    }.onFailure {
                                        WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}")
                                    }.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("$logTag->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(logTag, e)
                                    null
                                }
                            }
                            if (data != null) {
                                // Only a parsed response is recorded against the call limit.
                                // Empty, unparsable, blocked or unsent calls are not counted.
                                onApiCallRecord(url)
                            }
                            data
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        if (bean != null) {
                            // State -1 signals a bad local clock. servertime is recalibrated, but
                            // this call still falls through to the -17 fallback, so the caller
                            // sees failure.
                            if (bean.state != -1) {
                                return@request bean
                            }
                            // A missing or non-numeric servertime resets it to 0.
                            WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(logTag, e)
                }
                // Shared failure result for an empty url, a call-limit hit, a missing protocol
                // agreement, no cid, an empty or bad response, state -1, or any exception.
                AppBaseRequestBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.getInstance().getString(AppResources.string.request_failed)
                }
            }
            // Any state other than 1, including the -17 fallback, reports false.
            return nd.state == 1
        }

        fun getAliyunToken(isDeviceLog: Boolean): String? {
            var aliyunAccessToken: String by PreferenceDelegate("00371", "")
            var aliyunAccessTokenExpireTime: Long by PreferenceDelegate("0038", 0L)
            // The token itself is never logged, only whether it is present.
            WelderexLogApi.nLog("getAliyunToken() aliyunAccessToken=${if (aliyunAccessToken.isEmpty()) "" else "***"} aliyunAccessTokenExpireTime=$aliyunAccessTokenExpireTime servertime=${WelderexAppEnvApi.servertime / 1000}")
            // The expire time is compared in seconds, while servertime is divided by 1000, so it
            // is taken as milliseconds. Example: servertime 5_000_000 gives 5000, so a token with
            // expire time 5000 is still reused and 4999 triggers a fetch.
            if (aliyunAccessToken.isNotEmpty() && aliyunAccessTokenExpireTime >= WelderexAppEnvApi.servertime / 1000) {
                return aliyunAccessToken
            }
            // isDeviceLog only changes which host prefix the token is fetched from.
            val server = if (isDeviceLog) "devices." else "cms."
            // No extra fields are needed, so the body carries only the user, cid and common
            // params.
            val filler: ((JSONObject) -> Unit)? = { }
            val url = AppUrlHelper.buildUrl(server, "nls.php?", WelderexAppEnvApi.ts)
            val nd: AliyunAccessTokenRequestBean = run request@{
                try {
                    WelderexLogApi.debug(logTag, "jsonBeanRequest() T::class.java=${AliyunAccessTokenRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val cid = getCid()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.fillCommonParams(cdataJson)
                        filler?.invoke(cdataJson)
                        val cdata = cdataJson.toString()
                        val bean: AliyunAccessTokenRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = fetchServerText(url) { requestUrl ->
                                WelderexRequestClient.requestNetBuffer(requestUrl, cdata, true, true)?.let { String(it) } ?: ""
                            }
                            val data: AliyunAccessTokenRequestBean? = if (sdata.isNullOrEmpty()) {
                                null
                            } else {
                                try {
                                    runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AliyunAccessTokenRequestBean::class.java).nullSafe().fromJson(sdata)
                                    }.onFailure {
                                        WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${AliyunAccessTokenRequestBean::class.java}")
                                    }.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("$logTag->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(logTag, e)
                                    null
                                }
                            }
                            if (data != null) {
                                onApiCallRecord(url)
                            }
                            data
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        if (bean != null) {
                            if (bean.state != -1) {
                                return@request bean
                            }
                            // Same clock recalibration as in sendLabelData, and this fetch still
                            // returns null.
                            WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(logTag, e)
                }
                AliyunAccessTokenRequestBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.getInstance().getString(AppResources.string.request_failed)
                }
            }
            // The cache is overwritten only when state is 1 and the token id is non-empty.
            // Otherwise null is returned and the previously stored token and expiry stay as they
            // were.
            if (nd.state == 1 && !nd.token?.id.isNullOrEmpty()) {
                aliyunAccessToken = nd.token!!.id!!
                aliyunAccessTokenExpireTime = nd.token!!.expireTime
                return aliyunAccessToken
            }
            return null
        }
    }
}
