package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.DevicesRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.welderex.request.api.WelderexRequestDns
import welderex.hub.AppExecutors
import welderex.hub.AppResources
import welderex.hub.DownloadListener
import welderex.hub.PreferenceDelegate
import welderex.hub.RequestCall
import welderex.hub.ServerTimeSync
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.PublishedApi
import org.json.JSONObject

/**
 * app请求API
 */
public class AppRequestApi {

    public companion object {

        private const val requestTag = "request"

        public val tag: String by lazy {
            AppRequestApi::class.java.simpleName
        }

        /**
         * 正在下载中的请求, key为下载地址
         */
        private val downloadingCalls = ConcurrentHashMap<String, RequestCall>()

        /**
         * 请求设备信息接口
         */
        public fun requestDevices(deviceInfo: String?): DevicesRequestBean {
            val hasDeviceInfo = !deviceInfo.isNullOrEmpty()
            val configParams: (JSONObject) -> Unit = { cdataJson ->
                if (hasDeviceInfo) {
                    cdataJson.put("data", deviceInfo)
                }
            }
            val url = ApiRequestHelper.buildUrl("passport.", "devices.php?", WelderexAppEnvApi.ts)
            try {
                WelderexLogApi.debug(
                    tag,
                    "jsonBeanRequest() T::class.java=${DevicesRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                // A uid of "0" is treated like no login, so uid, auth and mob are left out of
                // cdata.
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = requestClientId()
                // Without a client id no request is sent at all.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    ApiRequestHelper.addCommonParams(cdataJson)
                    // deviceInfo is added after the common params, so a "data" key set by
                    // addCommonParams would be replaced. When deviceInfo is null or empty, nothing
                    // is added.
                    configParams(cdataJson)
                    val cdata = cdataJson.toString()
                    val result: DevicesRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                        val data: DevicesRequestBean? = if (DevicesRequestBean::class.java == ByteArray::class.java) {
                            WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? DevicesRequestBean
                        } else {
                            val sdata = requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestNetData(requestUrl, cdata, true)
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if (DevicesRequestBean::class.java == String::class.java) {
                                sdata as? DevicesRequestBean
                            } else {
                                try {
                                    // This repeats the isNullOrEmpty check from the outer branch,
                                    // so the else branch returning null is never reached from
                                    // here.
                                    if (!sdata.isNullOrEmpty()) {
                                        // Parse failures are caught and logged by runCatching, so
                                        // only exceptions outside fromJson reach the catch below.
                                        val parsed = runCatching {
                                            WelderexAppJsonApi.moshi.adapter(DevicesRequestBean::class.java).nullSafe()
                                                .fromJson(sdata)
                                        }
                                        val error = parsed.exceptionOrNull()
                                        if (error != null) {
                                            WelderexLogApi.exception(
                                                "WelderexAppJsonApi", error,
                                                "fromJson() jsonStr=$sdata type=${DevicesRequestBean::class.java}"
                                            )
                                        }
                                        parsed.getOrNull()
                                    } else {
                                        null
                                    }
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("$tag->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(tag, e)
                                    null
                                }
                            }
                        }
                        // The call is recorded only after a response parsed into a bean, so failed
                        // or empty requests do not count against onApiCallLimitedCheck.
                        if (data != null) {
                            recordApiCall(url)
                        }
                        data
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    val baseBean = result as? AppBaseRequestBean
                    if (baseBean != null) {
                        // State -1 means the server rejected the local time. Servertime is
                        // calibrated from the response, but this call is not retried here and
                        // falls through to the state -17 bean.
                        if (baseBean.state != -1) {
                            return baseBean as DevicesRequestBean
                        }
                        // 本地时间异常, 用服务器时间校准
                        WelderexAppEnvApi.servertime = baseBean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            // Every path that does not return early ends here: no cid, empty url, call limit hit,
            // privacy not agreed, empty or unparsable response, state -1, or an exception. Callers
            // therefore never get null, only a bean with state -17 and the localized
            // network-failure message.
            val bean = DevicesRequestBean::class.java.newInstance() as AppBaseRequestBean
            bean.state = -17
            bean.msg = AppBaseApplication.getApplication().getString(AppResources.StringResIds.net_request_failed)
            return bean as DevicesRequestBean
        }

        /**
         * 发起请求, 若返回结果表明本地时间异常, 则校准服务器时间并用新的ts重试一次
         */
        @PublishedApi
        internal fun requestWithTimeCalibration(url: String, request: (String) -> String?): String? {
            // There is at most one retry. If the first response carries a server time, servertime
            // is updated before ts is read, so the retry URL gets a ts taken after calibration. If
            // the retry also reports a server time, servertime is updated again, but the retry
            // data is returned as is.
            val sdata = request(url)
            val serverTime = ServerTimeSync.parseServerTime(sdata)
            if (serverTime != null) {
                WelderexAppEnvApi.servertime = serverTime
                val retryUrl = ServerTimeSync.replaceTs(url, WelderexAppEnvApi.ts)
                // The url has no ts to replace, so the first response is returned unchanged.
                if (retryUrl == null) {
                    WelderexLogApi.nLog("abnormal local time and calibrationTime, no ts to retry. url=$url")
                    return sdata
                }
                WelderexLogApi.nLog("abnormal local time and calibrationTime, retry. url=$retryUrl")
                val retryData = request(retryUrl)
                val retryServerTime = ServerTimeSync.parseServerTime(retryData)
                if (retryServerTime != null) {
                    WelderexAppEnvApi.servertime = retryServerTime
                    WelderexLogApi.eLog("abnormal local time after retry. url=$retryUrl")
                }
                return retryData
            }
            return sdata
        }

        /**
         * 下载文件, 同一地址正在下载时直接回调失败
         */
        public fun downloadFile(url: String, destFile: File, listener: DownloadListener) {
            // A url that is already a key in downloadingCalls is rejected through onError without
            // touching destFile. Otherwise the download runs on the io executor and this method
            // returns at once.
            if (downloadingCalls.containsKey(url)) {
                listener.onError(url, Exception("url=$url \u6b63\u5728\u4e0b\u8f7d\u4e2d"))
                return
            }
            AppExecutors.ioExecutor().execute { startDownload(destFile, url, listener) }
        }

        /**
         * 更新本地dns数据
         */
        public fun updateLocalDns() {
            // No extra params are needed. The response string is handed to the DNS store even when
            // it is null, and a null serverTag is passed as "".
            val dnsData = requestUserApi("datacenter.", "localdns.php?") { }
            val dns = WelderexRequestDns.instance
            val application = AppBaseApplication.getApplication()
            val isShangdi = WelderexAppEnvApi.isShangdi
            val serverTag = WelderexAppEnvApi.serverTag
            dns.updateWelderexDnsData(dnsData, application, isShangdi, serverTag ?: "")
        }

        public fun downloadNetFile(
            url: String?,
            savePath: String?,
            onProgress: ((Long, Long) -> Unit)?,
            isEncrypt: Boolean
        ): String? {
            // The privacy gate returns null before WelderexRequestClient is called, so no file is
            // created at savePath.
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                return null
            }
            return WelderexRequestClient.requestNetFile(url, savePath, isEncrypt, onProgress)
        }

        /**
         * 语法分析, isStream为true时使用流式接口
         */
        public fun requestGrammarAnalysis(
            isStream: Boolean,
            sentence: String,
            onMessage: (Boolean, String, String) -> Unit,
            onError: (Throwable) -> Unit
        ) {
            // Only the workflow constant and the stream flag differ; both paths send the same
            // sentence and callbacks.
            if (isStream) {
                requestAgentWorkflow(
                    true, AppUrlConstant.AppAgentWorkflow.AGENT_REQ_GRAMMAR_ANALYSIS_STREAM, sentence, onMessage,
                    onError
                )
            } else {
                requestAgentWorkflow(
                    false, AppUrlConstant.AppAgentWorkflow.AGENT_REQ_GRAMMAR_ANALYSIS, sentence, onMessage, onError
                )
            }
        }

        public fun requestNetFileBytes(
            url: String?,
            onProgress: ((Long, Long) -> Unit)?,
            isEncrypt: Boolean
        ): ByteArray? {
            // This returns null when the privacy policy is not agreed, the same way as
            // downloadNetFile.
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                return null
            }
            return WelderexRequestClient.requestNetFile(url, isEncrypt, onProgress)
        }

        /**
         * 流式请求, 未同意隐私协议或没有cid时返回null
         */
        public fun streamRequest(
            url: String,
            configParams: ((JSONObject) -> Unit)?,
            onMessage: (ByteArray) -> Unit,
            onError: (Throwable) -> Unit
        ): RequestCall? {
            // onError is called only for the privacy check. When cid is empty or an exception is
            // caught, the method just returns null without calling onError.
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                onError(SecurityException("User has not agreed to the Welderex privacy policy."))
                return null
            }
            try {
                val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    ApiRequestHelper.addCommonParams(cdataJson)
                    // Caller params are applied after uid, cid and the common params, so
                    // JSONObject.put lets the caller overwrite any of those keys.
                    configParams?.invoke(cdataJson)
                    return WelderexRequestClient.streamRequestNetData(
                        url, cdataJson.toString(), true, true, null, onMessage, onError
                    )
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            return null
        }

        /**
         * 领取或查询体验期
         *
         * @param isOnlyQuery true时只查询体验期说明
         */
        public fun experience(isOnlyQuery: Boolean, uid: String?, source: String?) {
            try {
                // A query is allowed anonymously. Claiming needs either a logged-in account or an
                // explicit uid other than "0".
                if (!isOnlyQuery && !WelderexAppAccountApi.isLogin && (uid.isNullOrEmpty() || uid == "0")) {
                    WelderexLogApi.eLog(
                        "$tag->experience() failed isOnlyQuery=$isOnlyQuery uid=$uid \u975e\u767b\u5f55\u7528\u6237\u4e0d\u80fd\u9886\u53d6\u4f53\u9a8c\u671f"
                    )
                    return
                }
                // query is sent as 1 for a query-only call and 0 for a claim. A non-empty uid here
                // overwrites the login uid already put into cdata.
                val configParams: (JSONObject) -> Unit = { cdataJson ->
                    cdataJson.put("query", if (isOnlyQuery) 1 else 0)
                    if (!uid.isNullOrEmpty()) {
                        cdataJson.put("uid", uid)
                    }
                    if (!source.isNullOrEmpty()) {
                        cdataJson.put("source", source)
                    }
                }
                val url = ApiRequestHelper.buildUrl("pay.", "experience.php?", WelderexAppEnvApi.ts)
                // The run block always yields a non-null AppOrderInfo. return@run leaves with the
                // server bean, and every other path builds the state -17 bean below.
                val info: AppOrderInfo = run {
                    try {
                        WelderexLogApi.debug(
                            tag,
                            "jsonBeanRequest() T::class.java=${AppOrderInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                        )
                        val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                        val cdataJson = JSONObject()
                        if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                        val cid = requestClientId()
                        if (!cid.isNullOrEmpty()) {
                            cdataJson.put("cid", cid)
                            ApiRequestHelper.addCommonParams(cdataJson)
                            configParams(cdataJson)
                            val cdata = cdataJson.toString()
                            val result: AppOrderInfo? = if (url.isNullOrEmpty()) {
                                null
                            } else if (!onApiCallLimitedCheck(url)) {
                                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                                null
                            } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                                val data: AppOrderInfo? = if (AppOrderInfo::class.java == ByteArray::class.java) {
                                    WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? AppOrderInfo
                                } else {
                                    val sdata = requestWithTimeCalibration(url) { requestUrl ->
                                        WelderexRequestClient.requestNetData(requestUrl, cdata, true)
                                    }
                                    if (sdata.isNullOrEmpty()) {
                                        null
                                    } else if (AppOrderInfo::class.java == String::class.java) {
                                        sdata as? AppOrderInfo
                                    } else {
                                        try {
                                            if (!sdata.isNullOrEmpty()) {
                                                val parsed = runCatching {
                                                    WelderexAppJsonApi.moshi.adapter(AppOrderInfo::class.java).nullSafe()
                                                        .fromJson(sdata)
                                                }
                                                val error = parsed.exceptionOrNull()
                                                if (error != null) {
                                                    WelderexLogApi.exception(
                                                        "WelderexAppJsonApi", error,
                                                        "fromJson() jsonStr=$sdata type=${AppOrderInfo::class.java}"
                                                    )
                                                }
                                                parsed.getOrNull()
                                            } else {
                                                null
                                            }
                                        } catch (e: Exception) {
                                            WelderexLogApi.eLog("$tag->requestServerData() url=$url sdata=$sdata")
                                            WelderexLogApi.exception(tag, e)
                                            null
                                        }
                                    }
                                }
                                if (data != null) {
                                    recordApiCall(url)
                                }
                                data
                            } else {
                                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                                null
                            }
                            val baseBean = result as? AppBaseRequestBean
                            if (baseBean != null) {
                                if (baseBean.state != -1) {
                                    // Any state other than -1, including error states, is returned
                                    // as the result. The checks after the call decide what counts
                                    // as success.
                                    return@run baseBean as AppOrderInfo
                                }
                                // 本地时间异常, 用服务器时间校准
                                WelderexAppEnvApi.servertime = baseBean.servertime?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            }
                        }
                    } catch (e: Exception) {
                        WelderexLogApi.exception(tag, e)
                    }
                    val bean = AppOrderInfo::class.java.newInstance() as AppBaseRequestBean
                    bean.state = -17
                    bean.msg = AppBaseApplication.getApplication().getString(AppResources.StringResIds.net_request_failed)
                    bean as AppOrderInfo
                }
                // Only state 1 updates preferences. A failed query or claim leaves stored values
                // unchanged.
                if (info.state == 1) {
                    if (isOnlyQuery) {
                        val content = info.info?.content
                        if (!content.isNullOrEmpty()) {
                            // content was checked non-empty just above, so the !! reads of the
                            // same properties expect it not to change in between.
                            PreferenceDelegate.put("00594", info.info!!.content!!)
                        }
                    } else if (WelderexAppAuthApi.isAuthorize(info, true)) {
                        PreferenceDelegate.put("00592", WelderexAppEnvApi.zeroTime)
                        PreferenceDelegate.put("00591", info.uid ?: "")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
        }
    }
}
