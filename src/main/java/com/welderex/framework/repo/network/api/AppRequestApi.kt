/*
 * Turns app-level calls into server requests and decodes the answers into typed beans. The typical
 * path: build a JSON body with uid, auth and mob for a logged-in user, stop unless requestClientId
 * yields a cid, add AppUrlHelper.putCommonParams and then the call's own fields, pass
 * onApiCallLimitedCheck and the privacy-consent gate, send through WelderexRequestClient wrapped
 * by requestWithTimeCalibration, parse with Moshi, and count the call with recordRequest. A bean
 * with state -1 makes the method store WelderexAppEnvApi.servertime and then, like other failures,
 * fall back to a new bean with state -17. Shared state lives in the companion: the client id
 * fetched under a lock, the call counter and the maps of running downloads.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.AppPricePageBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.VerifyRequestBean
import okhttp3.Call
import welderex.hub.DownloadListener
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import okhttp3.Request
import welderex.hub.StringPreferenceKey
import welderex.hub.SyncReporter
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import welderex.hub.RequestCacheEntry
import org.apache.commons.lang3.ArrayUtils
import com.welderex.request.pojo.WelderexResponseInfo
import welderex.hub.DtypeVersionStore
import welderex.hub.ModuleStructureStore
import android.annotation.SuppressLint
import com.welderex.framework.repo.network.pojo.DeviceAuthRequestBean
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.framework.repo.network.pojo.DevicesRequestBean
import com.welderex.request.api.WelderexRequestDns
import welderex.hub.ServerTimeSync
import welderex.hub.ServerTimeSync.Companion.replaceTimestamp
import kotlin.PublishedApi
import com.welderex.framework.repo.db.pojo.AppFeedbackInfo
import com.welderex.framework.repo.network.pojo.FeedbackRequestBean
import welderex.hub.ApiCallRecord
import welderex.hub.AppFeedbackRepository
import com.welderex.framework.api.WelderexAppStringApi
import com.welderex.framework.repo.network.pojo.GenCouponBean
import welderex.hub.AppPromotionStore
import welderex.hub.AppResourceStore
import welderex.hub.PricePageResourceStore
import welderex.hub.CachedRequest
import android.os.Build
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.repo.network.pojo.AppPersonalDataInfo
import com.welderex.framework.repo.network.pojo.CidRequestBean
import welderex.hub.AppVersion
import welderex.hub.ChannelInfo
import welderex.hub.RequestRecord
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import com.welderex.framework.repo.network.pojo.AppTranslationDescInfo
import com.welderex.framework.repo.network.pojo.AppTranslationInfo
import welderex.hub.PartOfSpeechHelper
import java.util.HashMap
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.repo.network.pojo.AppTtsInfo
import com.welderex.framework.repo.network.pojo.WebSocketWssInfo
import android.content.ContentValues
import com.welderex.framework.repo.network.pojo.AppHcrRequestData
import com.welderex.framework.repo.network.pojo.AppUpdateBean
import welderex.hub.RequestCacheItem
import com.welderex.framework.repo.network.pojo.AliyunAccessTokenRequestBean
import welderex.hub.JsonUtils
import welderex.hub.AppServices
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppSyncTimeApi
import welderex.hub.LearningRecordSync
import welderex.hub.SyncMerger
import welderex.hub.SyncKeys
import com.welderex.framework.constant.AppPushChannel
import com.welderex.framework.repo.network.pojo.UploadRequestBean
import welderex.hub.ApiCallLimitInfo
import com.welderex.framework.repo.db.pojo.AppUserLabelInfo
import com.welderex.framework.repo.config.AppNativeApi
import com.welderex.framework.repo.network.pojo.AppVodInfo
import okhttp3.Headers
import com.welderex.framework.repo.network.pojo.OrderRequestBean
import welderex.hub.ApiCallCounter
import com.welderex.framework.api.WelderexAppRequestApi
import kotlin.ReplaceWith
import android.content.Intent
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.framework.repo.network.pojo.PayReceiptNotifyBean
import com.welderex.framework.repo.network.pojo.ReNewBean
import welderex.hub.ApiCallLimit
import welderex.hub.HybridUtils

/**
 *    网络请求实现类
 */
class AppRequestApi private constructor() {
    /**
     * All entry points live in this companion, and the private constructor leaves no way to create
     * an instance, so callers always go through AppRequestApi's static-style members. The maps and
     * lazy tags declared in it are process-wide and shared by every calling thread. That is why
     * the maps are ConcurrentHashMap and why requestClientId synchronizes on the companion object
     * itself.
     */
    @OptIn(ExperimentalStdlibApi::class, ExperimentalUnsignedTypes::class)
    companion object Companion {
        /**
         * Resolves to the simple name of the outer class and serves as a log tag, for example in
         * requestPricePage and translate3. The lazy delegate defers the reflection lookup until
         * the first log call needs it.
         */
        private val TAG by lazy { AppRequestApi::class.simpleName }

        /**
         * 填充 action 与 notice 参数
         *
         * @param sType4img action
         * @param notice notice
         * @return CdataNoticeFiller
         */
        fun cdataFiller(sType4img: String, notice: String?): (JSONObject) -> Unit {
            // Nothing is written when this is called. The returned function only acts when it is
            // invoked with a JSONObject, so it can be built early and handed to a request method
            // that takes a (JSONObject) -> Unit and runs it after the common params are in place.
            return CdataNoticeFiller(sType4img, notice)
        }

        /**
         * A callable class rather than a lambda. It can be passed wherever a (JSONObject) -> Unit
         * parameter is expected, and it keeps the two captured values as private fields.
         */
        private class CdataNoticeFiller(
            private val action: String,
            private val notice: String?
        ) : (JSONObject) -> Unit {
            /**
             * Adds fields to the given object and does not remove any, so keys that this filler
             * does not touch keep whatever the body already held.
             */
            override fun invoke(cdata: JSONObject) {
                cdata.put("action", action)
                // action is always written. notice is added only when it is non-null, non-empty
                // and not the literal "0". Example: ("buy", "0") yields only the action key, while
                // ("buy", "5") adds notice "5" as well.
                if (notice?.isNotEmpty() == true && "0" != notice) {
                    cdata.put("notice", notice)
                }
            }
        }

        /**
         * 价目页请求
         *
         * @param ichannel ichannel
         * @param sid sid
         * @return AppPricePageBean
         */
        suspend fun requestPricePage(ichannel: List<String>, sid: String): AppPricePageBean? =
            withContext(Dispatchers.IO) {
                // Holds the outcome across the try block. It is replaced by a new failure bean at
                // the end unless the early return inside the try hands back a server bean first.
                var rb: AppPricePageBean? = null
                // The ts placed in this url is the one requestWithTimeCalibration swaps for a
                // corrected value if the server reports a clock mismatch on the first attempt.
                val sTargetApi = AppUrlHelper.Companion.buildUrlWithDtype(
                    "pay.",
                    "price_page.php?",
                    WelderexAppEnvApi.getTs()
                )
                try {
                    WelderexLogApi.debug(
                        TAG,
                        "jsonBeanRequest() T::class.java=" + AppPricePageBean::class.java + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    // Credentials are added only for a real account. A null user, an empty uid or
                    // the uid "0" leaves uid, auth and mob out, and the request goes out as an
                    // anonymous client.
                    val userInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cData = JSONObject()
                    if (userInfo != null && !userInfo.uid.isNullOrEmpty() && "0" != userInfo.uid) {
                        cData.put("uid", userInfo.uid)
                        cData.put("auth", userInfo.auth)
                        cData.put("mob", userInfo.mobile)
                    }
                    // A client id is mandatory. When requestClientId cannot produce one the whole
                    // block is skipped, and the method falls through to the -17 bean without
                    // touching the network for the price page.
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cData.put("cid", cid)
                        // The common params go in before the page-specific filler, so the filler's
                        // fields overwrite any common key with the same name.
                        AppUrlHelper.Companion.putCommonParams(cData)

                        // The filler is built from ichannel and sid and applied to the same
                        // JSONObject. Nothing is sent until sData is serialized below, so
                        // everything the filler adds is part of the body.
                        val jsonBeanFiller = ResourceMd5Filler(
                            ichannel,
                            sid
                        )
                        jsonBeanFiller.invoke(cData)
                        val sData = cData.toString()
                        // For AppPricePageBean both class comparisons below are false, so the
                        // response takes the text path: requestWithTimeCalibration followed by
                        // Moshi parsing. The byte and string branches exist for the shape of the
                        // request code, not for this type.
                        val beanClass: Class<*> = AppPricePageBean::class.java
                        rb = if (sTargetApi.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(sTargetApi)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$sTargetApi")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val result: AppPricePageBean? = if (beanClass == ByteArray::class.java) {
                                val resultBuffer =
                                    WelderexRequestClient.requestNetBuffer(sTargetApi, sData, true, true)
                                resultBuffer as? AppPricePageBean
                            } else {
                                // ServerDataRequest wraps the body and its flag as the request
                                // function. On a clock-mismatch retry the same body is sent again
                                // against the url carrying a fresh ts.
                                val resultJson = requestWithTimeCalibration(
                                    sTargetApi,
                                    ServerDataRequest(sData, true)
                                )
                                if (!resultJson.isNullOrEmpty()) {
                                    if (beanClass == String::class.java) {
                                        resultJson as? AppPricePageBean
                                    } else {
                                        try {
                                            if (!resultJson.isNullOrEmpty()) {
                                                // Parse errors are caught by runCatching and only
                                                // logged, so malformed JSON turns into null instead
                                                // of an exception. The surrounding catch is left for
                                                // anything thrown outside the parse itself.
                                                val parsed = runCatching {
                                                    val apriceAdapter: JsonAdapter<AppPricePageBean> =
                                                        WelderexAppJsonApi.moshi.adapter(AppPricePageBean::class.java)
                                                            .nullSafe()
                                                    apriceAdapter.fromJson(resultJson)
                                                }
                                                parsed.exceptionOrNull()?.let {
                                                    WelderexLogApi.exception(
                                                        "WelderexAppJsonApi",
                                                        it,
                                                        "fromJson() jsonStr=$resultJson type=${AppPricePageBean::class.java}"
                                                    )
                                                }
                                                parsed.getOrNull()
                                            } else {
                                                null
                                            }
                                        } catch (e: Exception) {
                                            // Logs the url and the raw answer before logging the
                                            // exception, so the failing input is visible next to
                                            // the stack trace.
                                            WelderexLogApi.eLog("$TAG->requestServerData() url=$sTargetApi sdata=$resultJson")
                                            WelderexLogApi.exception(TAG, e)
                                            null
                                        }
                                    }
                                } else {
                                    null
                                }
                            }
                            // Only a parsed, non-null bean counts toward recordRequest, so failed
                            // or unparsable responses never raise the getcid or centerdict
                            // counter.
                            if (result != null) {
                                recordRequest(sTargetApi)
                            }
                            result
                        } else {
                            WelderexLogApi.wLog(
                                "[protocol] user has not agreed to the acme privacy policy. url=$sTargetApi"
                            )
                            null
                        }
                        // State -1 is the server's clock-mismatch answer. Any other state, success
                        // or error, is returned to the caller as is; -1 instead stores the server
                        // time, 0 when it is missing or not numeric, and drops to the generic
                        // failure below.
                        if (rb is AppBaseRequestBean) {
                            if (rb.state != -1) {
                                return@withContext rb
                            }
                            // 服务器判定本地时间异常，按服务器时间校准
                            WelderexAppEnvApi.servertime = rb.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$sTargetApi).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                }
                // Fallback for every path that did not return early. Reflection needs
                // AppPricePageBean to have a public no-argument constructor, and the caller sees
                // state -17 with the localized request_failed text rather than null.
                rb = AppPricePageBean::class.java.newInstance()
                rb!!.state = -17
                rb.msg = AppBaseApplication.application.getString(R.string.request_failed)
                rb
            }

        private const val FALLBACK_TAG = "request"

        /**
         * Supplies the value for companionSimpleName. As a Function0 it can be passed straight to
         * lazy(), and it returns FALLBACK_TAG instead of an empty string.
         */
        private class ClassNameSupplier : Function0<String> {
            override fun invoke(): String {
                // Falls back to FALLBACK_TAG when the simple name is empty.
                return Companion::class.java.simpleName.takeIf { it.isNotEmpty() } ?: FALLBACK_TAG
            }
        }

        /**
         * Computed once, on the first read of classTagValue. After that the same string is reused
         * by the log calls in requestDeviceAuth, requestServerData2 and requestUpload.
         */
        private val companionSimpleName: Lazy<String> = lazy(ClassNameSupplier())

        // 正在进行的下载请求，key为下载地址
        private val downloadCalls = ConcurrentHashMap<String, Call>()

        // Urls with a download queued or running
        private val pendingDownloads = ConcurrentHashMap<String, Boolean>()

        /**
         * Sends a prepared body to url and decodes the answer as T, returning null on any refusal
         * or failure. Unlike requestJsonBean it adds no credentials or common params, so cdata
         * must already hold them, and it does not act on state -1; callers such as verifyGrant do
         * that. A ByteArray T gets the raw buffer without the clock retry; any other T goes
         * through requestWithTimeCalibration, with the buffer decoded as UTF-8 and a null buffer
         * turned into an empty string.
         */
        inline fun <reified T : Any> requestServerData(cdata: String, url: String?, intercept: Boolean = true): T? {
            var responseResult: T? = null
            if (!url.isNullOrEmpty()) {
                if (!onApiCallLimitedCheck(url)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                    // Returns the still-null result, so a limited url and a refused privacy check
                    // both look to the caller like an empty response.
                    return responseResult
                }
                if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                    return responseResult
                }
                // The reified T makes this a real class comparison at each call site. For
                // ByteArray the buffer is returned as it came, with no clock-mismatch retry.
                if (T::class.java == ByteArray::class.java) {
                    responseResult = WelderexRequestClient.requestNetBuffer(url, cdata,
                        intercept, true) as? T
                } else {
                    // The lambda receives the url from requestWithTimeCalibration, which on a
                    // retry is the one with the new ts. That is why the request uses requestUrl
                    // rather than url.
                    val sdata = requestWithTimeCalibration(url) { requestUrl ->
                        WelderexRequestClient.requestNetBuffer(requestUrl, cdata, intercept, true)
                            ?.let { String(it, Charsets.UTF_8) }.orEmpty()
                    }
                    if (!sdata.isNullOrEmpty() ) {
                        // For T == String the raw text is returned unparsed. Every other T is
                        // handed to Moshi with nullSafe, so a literal JSON null also becomes null,
                        // and a parse error is logged with the answer length and the type.
                        if (T::class.java == String::class.java) {
                            responseResult = sdata as? T
                        } else {
                            try {
                                // 使用Moshi将返回数据解析为T
                                responseResult = runCatching {
                                    WelderexAppJsonApi.getMoshi().adapter(T::class.java)
                                        .nullSafe().fromJson(sdata)
                                }.onFailure {
                                    WelderexLogApi.exception("WelderexAppJsonApi", it,
                                        "fromJson() jsonStr.length=${sdata.length} type=${T::class.java}")
                                }.getOrNull()
                            } catch (ex: Exception) {
                                WelderexLogApi.eLog("${tag}->requestServerData() url=$url cdata.length=${cdata.length} sdata.length=${sdata.length}")
                                WelderexLogApi.exception(tag, ex)
                            }
                        }
                    }
                }
                // Counting happens only after a usable result, so for the getcid and centerdict
                // urls a failed or refused call leaves the counter unchanged.
                if (responseResult != null) {
                    recordRequest(url)
                }
            }
            return responseResult
        }

        /**
         * 下载文件到[destFile]，本地已有部分时按断点续传请求，进度回调间隔至少200ms
         */
        private fun downloadFile(destFile: File, url: String, callback: DownloadListener) {
            // Runs synchronously on the thread chosen by the public downloadFile. Every outcome is
            // reported through callback, and the finally block always frees the url so a new
            // download of it can start.
            try {
                // The existing file length is the resume offset. Example: a 4096-byte partial file
                // produces the header Range: bytes=4096-, while a missing or empty file leads to a
                // plain request for the whole body.
                var downloaded = if (destFile.exists()) destFile.length() else 0L
                val requestBuilder = Request.Builder()
                    .url(url)

                // 断点续传支持
                if (downloaded > 0) {
                    requestBuilder.addHeader("Range", "bytes=$downloaded-")
                }
                // The call is created from the app file client. It is stored in downloadCalls
                // before execute, so cancelRequest can find and cancel it while the response is
                // still being read.
                val call = WelderexRequestClient.getAppFileOkHttpClient().newCall(requestBuilder.build())
                // Stored under the url while running and removed in finally, whatever the outcome.
                // A second download of the same url is refused while this one is pending.
                downloadCalls[url] = call
                // execute blocks this thread until the response headers arrive; the body is then
                // streamed in the loop below.
                val response = call.execute()
                // Any non-2xx code closes the response to release the connection and then throws.
                // onDownloadError fires, and whatever partial file is on disk stays as it was.
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Download failed: HTTP ${response.code()}")
                }
                // A null body is turned into a failure before anything is written to destFile, so
                // the copy loop never runs on a missing body.
                val responseBody = response.body() ?: throw IOException("Empty response body")
                // 处理服务器不支持断点续传的情况
                if (response.code() == 200 && downloaded > 0) {
                    // 服务器返回完整文件，清空本地文件重新下载
                    RandomAccessFile(destFile, "rw").use { raf -> raf.setLength(0) }
                    // After the truncation the write starts at offset 0 and progress counts the
                    // full body from there.
                    downloaded = 0
                }

                // 206 means the server honoured Range, so contentLength() covers only the
                // remainder. Example: 4096 bytes on disk and a 6000-byte body give a total of
                // 10096. With a 200 the body length alone is the total, and an unknown length,
                // which OkHttp reports as -1, keeps progress at 0.
                val contentLength = if (response.code() == 206) {
                    // 断点续传时总长度为剩余长度加已下载长度
                    responseBody.contentLength() + downloaded
                } else {
                    responseBody.contentLength()
                }

                // Opened in rw mode and positioned at the resume offset, so new bytes follow the
                // old ones. The use block closes the file before onFileDownloaded is called.
                RandomAccessFile(destFile, "rw").use { raf ->
                    raf.seek(downloaded)
                    // 8 KiB chunks. Each pass writes only the count that read() returned, which
                    // may be less than the buffer size.
                    val buffer = ByteArray(8 * 1024)
                    responseBody.byteStream().use { input ->
                        var bytesCopied = downloaded
                        var lastUpdateTime = 0L
                        var bytes: Int
                        while (input.read(buffer).also { bytes = it } != -1) {
                            // 检查是否被取消
                            if (call.isCanceled()) {
                                throw IOException("Canceled")
                            }
                            raf.write(buffer, 0, bytes)
                            bytesCopied += bytes
                            val currentTime = System.currentTimeMillis()
                            // Progress is throttled to one callback per 200 ms, plus one when
                            // bytesCopied reaches the total. lastUpdateTime starts at 0, so the
                            // first chunk always reports. Example: 5048 of 10096 bytes gives
                            // progress 50, and a total that is not positive reports 0.
                            if (currentTime - lastUpdateTime > 200 || bytesCopied == contentLength) {
                                val progress = if (contentLength > 0) (bytesCopied * 100 / contentLength).toInt() else 0
                                callback.onDownloadProgress(url, progress, bytesCopied, contentLength)
                                lastUpdateTime = currentTime
                            }
                        }
                    }
                }
                // Reached only after read() returned -1 and the file was closed by use, so the
                // listener is handed a file that holds the whole body.
                callback.onFileDownloaded(url, destFile)
            } catch (e: Exception) {
                // HTTP errors, an empty body, a cancel and IO failures all land here; onFileDownloaded
                // is only reached after the whole body was written.
                callback.onDownloadError(url, e)
            } finally {
                // Both entries are removed whatever the outcome. Removing the pendingDownloads
                // entry is what lets the public downloadFile accept the same url again.
                downloadCalls.remove(url)
                pendingDownloads.remove(url)
            }
        }

        /**
         * Sends grantIds to the grant verify api and, on state 1, stores the payment and
         * membership data from the answer. Returns true only in that case; any failure, including
         * a -1 clock mismatch, gives false.
         */
        private fun verifyGrant(grantIds: JSONArray): Boolean {
            // An empty array returns false without a request, so reportList and reportGrant never
            // send an empty grants list.
            if (grantIds.length() == 0) return false
            try {
                val setGrantIds: (JSONObject) -> Unit = { cdataJson ->
                    cdataJson.put("grants", grantIds)
                }
                // Built once up front. The same url, with its ts, is used for the request and in
                // the log lines below.
                val url = AppUrlHelper.buildUrlWithDtype("grant.", "verify.php?", WelderexAppEnvApi.getTs())
                var requestResult: VerifyRequestBean? = null
                try {
                    WelderexLogApi.debug(tag,
                        "jsonBeanRequest() T::class.java=${VerifyRequestBean::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    // Same credential rule as the other requests: uid, auth and mob are sent only
                    // for a logged-in uid other than empty or "0".
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        val uid = loginUserInfo.uid
                        if (!uid.isNullOrEmpty() && uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    // No client id means no request. requestResult stays null and becomes the
                    // app_network_error bean below, so the method returns false.
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        // Added after the common params, so the grants array cannot be overwritten
                        // by them.
                        setGrantIds(cdataJson)
                        // requestServerData applies the call limit and the privacy gate itself and
                        // returns null on refusal, which this method treats like any network
                        // failure.
                        val result = requestServerData<VerifyRequestBean>(cdataJson.toString(), url, true)
                        if (result != null) {
                            // A -1 answer is not kept: the server time is stored and requestResult
                            // stays null, so a clock mismatch is also reported as failure.
                            if (result.state != -1) {
                                requestResult = result
                            } else {
                                // 本地时间异常，用服务器时间校准
                                WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            }
                        }
                    }
                } catch (ex: Exception) {
                    WelderexLogApi.exception(tag, ex)
                }
                // The fallback uses app_network_error rather than request_failed. Its state -17
                // makes the state == 1 branch below skip, so the method returns false.
                if (requestResult == null) {
                    requestResult = VerifyRequestBean::class.java.newInstance().apply {
                        state = -17
                        msg = AppBaseApplication.application.getString(R.string.app_network_error)
                    }
                }
                // Only state 1 changes local state; any other state returns false without touching
                // preferences or WelderexAppAuthApi.
                if (requestResult.state == 1) {
                    // Collects each value of sdata in the map's iteration order and hands the list
                    // to SyncReporter. The keys themselves are not reported.
                    requestResult.sdata?.let { sdata ->
                        // 收集sdata中的每个value
                        val dataList = ArrayList<Any?>()
                        for (key in sdata.keys) {
                            dataList.add(sdata[key])
                        }
                        SyncReporter.report(dataList)
                    }
                    // openId is stored only when present, so an answer without it leaves the
                    // previously saved value in place.
                    val openId = requestResult.openId
                    if (!openId.isNullOrEmpty()) {
                        PreferenceDelegate.put("0039", openId)
                    }
                    // Each stored field falls back to a neutral value when the server omits it:
                    // false for the flags, 0 for the sign status and type, and an empty string for
                    // the certificates and the certificate timestamp.
                    StringPreferenceKey.put(0, "1204", requestResult.upcouponLimit ?: false)
                    //获取用户付费情况
                    WelderexAppAuthApi.setUserPaymentSignStatus(requestResult.signstatus ?: 0)
                    WelderexAppAuthApi.setUserPaymentSignType(requestResult.signtype ?: 0)
                    WelderexAppAuthApi.setUserPaymentUpcouponCert(requestResult.upcouponCert ?: "")
                    WelderexAppAuthApi.setUserPaymentUnlimitedCert(requestResult.unlimitedCert ?: "")
                    WelderexAppAuthApi.setUserUnlimitedCertLastTs(requestResult.unlimitedCertlastts ?: "")
                    WelderexAppAuthApi.setUserLegacyDictionaryAuth(requestResult.upcouponCertList)
                    WelderexAppAuthApi.setOneYearMembershipFromBookScan(requestResult.oneYearMembership ?: false)
                    WelderexAppAuthApi.setLimitedPurchaseQuantityList(requestResult.hadbuyquantityList)
                    WelderexAppAuthApi.setComposeMaxTimes(requestResult.composeMaxtimes)
                    // True only here. An exception thrown while storing is caught below and turns
                    // the result into false even though the server answered with state 1.
                    return true
                }
            } catch (ex: Exception) {
                WelderexLogApi.exception(tag, ex)
            }
            return false
        }

        /**
         * app 内网络请求作用类
         */

        inline fun <reified T> requestJsonBean(
            url: String, noinline registerListener: ((JSONObject?) -> Unit)? = null
        ): T? {
            // Builds the standard body (credentials, cid, common params, then registerListener),
            // sends it to url and decodes the answer as T. A non-null bean whose state is not -1
            // is returned; everything else ends in a new T with state -17, so T must be an
            // AppBaseRequestBean with a no-argument constructor. Being inline and reified, the
            // type checks below are fixed at each call site.
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanRequest() T::class.java=${T::class.java}"
                            + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // 获取关联的登陆用户账号信息
                val userLoginInfo = WelderexAppAccountApi.loginUserInfo
                // 1、拼接网络请求的参数
                val content = JSONObject()
                // loginUserInfo is read once. A uid that is empty or "0" is sent without
                // credentials, as an anonymous client.
                userLoginInfo?.let {
                    if (!it.uid.isNullOrEmpty() && it.uid != "0") {
                        content.put("uid", it.uid)
                        content.put("auth", it.auth)
                        content.put("mob", it.mobile)
                    }
                }
                // 唯一客户端id
                val clientId = requestClientId()
                // Without a client id the body is never sent and the method returns the failure
                // bean.
                if (!clientId.isNullOrEmpty()) {
                    content.put("cid", clientId)
                    // 添加通用参数
                    AppUrlHelper.putCommonParams(content)
                    // 外部参数注册
                    registerListener?.invoke(content)
                    // Serialized only after registerListener ran, so the caller's fields are part
                    // of the body and can overwrite any common key.
                    val cdata = content.toString()
                    // Passed as the third argument of every client call in this method. It is
                    // fixed to true, so callers of requestJsonBean cannot switch it.
                    val useEncrypt2DecryptForServerData = true
                    // 回调请求 url 接口 json 数据
                    val jsonObj: T? = if (url.isNotEmpty()) {
                        // A call-limit refusal yields null and is then handled exactly like a
                        // network failure: the caller gets the -17 bean.
                        if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            // A ByteArray T bypasses requestWithTimeCalibration and takes the raw
                            // buffer; a String T gets the text unparsed; any other T is parsed by
                            // Moshi.
                            val result: T? = if (T::class.java == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(
                                    url,
                                    cdata,
                                    useEncrypt2DecryptForServerData,
                                    true
                                ) as? T
                            } else {
                                // requestNetString returns text directly, so no byte decoding is
                                // needed on this path. The retry url, when there is one, arrives
                                // as requestUrl.
                                val sdata = requestWithTimeCalibration(url) { requestUrl ->
                                    WelderexRequestClient.requestNetString(
                                        requestUrl,
                                        cdata,
                                        useEncrypt2DecryptForServerData
                                    )
                                }
                                if (!sdata.isNullOrEmpty()) {
                                    when (T::class.java) {
                                        String::class.java -> {
                                            sdata as? T  // json string
                                        }
                                        else -> { // T: need like AppBaseRequestBean
                                            try {
                                                runCatching {
                                                    WelderexAppJsonApi.moshi.adapter(T::class.java)
                                                        .nullSafe().fromJson(sdata)
                                                }.onFailure {
                                                    WelderexLogApi.exception(
                                                        "WelderexAppJsonApi",
                                                        it,
                                                        "fromJson() jsonStr=${sdata} type=${T::class.java}"
                                                    )
                                                }.getOrNull()
                                            } catch (e: Exception) {
                                                // Before logging, a copy of the body is made with
                                                // auth replaced by ***, so the credential does not
                                                // reach the log; cdata itself is unchanged.
                                                val logCdata = JSONObject(cdata).apply {
                                                    if (has("auth")) put("auth", "***")
                                                }
                                                WelderexLogApi.eLog("$tag->requestServerData() url=${url} cdata=${logCdata} sdata=${sdata}")
                                                WelderexLogApi.exception(tag, e)
                                                null
                                            }
                                        }
                                    }
                                } else {
                                    null
                                }
                            }
                            // recordRequest runs only after a decoded result; refused or failed
                            // calls never increment the getcid or centerdict counter.
                            if (result != null) {
                                AppRequestApi.recordRequest(url)
                            }
                            result
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                    } else {
                        null
                    }

                    (jsonObj as? AppBaseRequestBean)?.let { bean ->
                        if (bean.state != -1) {
                            // Returned for any state other than -1. A bean with state 0 or any
                            // error code is still handed back, and callers read state and msg
                            // themselves.
                            return jsonObj
                        }
                        // 无效时间戳状态码：校准本地时间(net)
                        WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            // Fallback reached after a refusal, a missing cid, a -1 answer or an exception.
            // newInstance is called outside the try, so a T without a no-argument constructor, or
            // a T that is not an AppBaseRequestBean, throws to the caller instead of returning a
            // bean.
            val defaultBean = T::class.java.newInstance()
            (defaultBean as AppBaseRequestBean).apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            return defaultBean
        }

        /**
         * Uploads fileBytes together with the standard body in one binary request and decodes the
         * JSON answer as T. The upload goes through requestWithTimeCalibration but, unlike the
         * text requests, is neither checked with onApiCallLimitedCheck nor counted with
         * recordRequest.
         */
        inline fun <reified T> uploadJsonBean(
            url: String, fileBytes: ByteArray?,
            noinline registerListener: ((JSONObject?) -> Unit)? = null
        ): T? {
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=${T::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // 上传的二进制文件数据
                if (fileBytes == null) {
                    // A null file ends the call before any network work. With a reified T the cast
                    // is checked, so for a T that is a subclass it throws ClassCastException; the
                    // catch below takes it and the caller still gets a -17 bean of type T.
                    return AppBaseRequestBean(
                        -17, AppBaseApplication.application.getString(
                            R.string.request_failed
                        )
                    ) as T
                }
                // 1、拼接网络请求的参数
                val content = JSONObject()
                // 获取关联的登陆用户账号信息
                val userLoginInfo = WelderexAppAccountApi.loginUserInfo
                // Anonymous when no user is logged in or the uid is empty or "0"; otherwise uid,
                // auth and mob go into the body.
                userLoginInfo?.let {
                    if (!it.uid.isNullOrEmpty() && it.uid != "0") {
                        content.put("uid", it.uid)
                        content.put("auth", it.auth)
                        content.put("mob", it.mobile)
                    }
                }
                // 唯一客户端id
                val clientId = requestClientId()
                // The cid is required here as well; without it the upload is skipped and the
                // fallback bean is returned.
                if (!clientId.isNullOrEmpty()) {
                    content.put("cid", clientId)
                    // 添加通用参数
                    AppUrlHelper.putCommonParams(content)
                    // 外部参数注册
                    registerListener?.invoke(content)

                    // 请求结果返回
                    val jsonObj: T? = if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        // [content内容 + bytes数组]添加
                        val contentInfo = content.toString()
                        // The copy with auth masked is only for the info log. contentInfo, which
                        // is what gets sent, keeps the real value.
                        val logContent = JSONObject(contentInfo).apply {
                            if (has("auth")) put("auth", "***")
                        }
                        WelderexLogApi.info(tag, "content：[$logContent]")
                        // The length prefix counts the UTF-8 bytes of the content. For example,
                        // {"cid":"a"} is 11 bytes, so the prefix holds 11, followed by those
                        // 11 bytes and then the file bytes.
                        val contentInfoBytes =
                            contentInfo.toByteArray(Charsets.UTF_8).copyOf()
                        // intToBytes writes the length as 3 big-endian bytes, so the receiver can
                        // read exactly that many JSON bytes before the file data starts.
                        val contentInfoLengthBytes = intToBytes(contentInfoBytes.size)
                        // [content字符串长度 + content内容 + bytes数组]添加
                        val bytes = ArrayUtils.addAll(contentInfoLengthBytes, *contentInfoBytes)
                        // fileBytes is copied and ArrayUtils.addAll returns a new array, so the
                        // caller's buffer is not part of the request body and later changes to it
                        // do not affect the upload.
                        val postBytes = ArrayUtils.addAll(bytes, *fileBytes.copyOf())
                        // requestNetUpload posts postBytes to requestUrl. On a clock-mismatch
                        // retry the same bytes are posted again against the url with the new ts.
                        val jsonStr = requestWithTimeCalibration(url) { requestUrl ->
                            WelderexRequestClient.requestNetUpload(requestUrl, postBytes)
                        }
                        // An empty or null answer becomes null, which below leads to the failure
                        // bean.
                        if (jsonStr.isNullOrEmpty()) {
                            null
                        } else {
                            runCatching {
                                WelderexAppJsonApi.moshi.adapter(T::class.java)
                                    .nullSafe().fromJson(jsonStr)
                            }.onFailure {
                                WelderexLogApi.exception(
                                    "WelderexAppJsonApi",
                                    it,
                                    "fromJson() jsonStr=${jsonStr} type=${T::class.java}"
                                )
                            }.getOrNull()
                        }
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }

                    (jsonObj as? AppBaseRequestBean)?.let { bean ->
                        if (bean.state != -1) {
                            // Same state rule as requestJsonBean: anything but -1 is returned; -1
                            // recalibrates the clock and falls through to -17.
                            return jsonObj
                        }
                        // 无效时间戳状态码：校准本地时间(net)
                        WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            // The fallback bean is created by reflection after the try, so errors while
            // constructing it are not caught here.
            val defaultBean = T::class.java.newInstance()
            (defaultBean as AppBaseRequestBean).apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            return defaultBean
        }

        /**
         * Same upload as uploadJsonBean, with the url built here from domain and api and the
         * current ts instead of being passed in.
         */
        inline fun <reified T> uploadJsonBeanByApi(
            domain: String, api: String, fileBytes: ByteArray?,
            noinline registerListener: ((JSONObject?) -> Unit)? = null
        ): T? {
            // Built before the try, so an exception while building the url escapes to the caller
            // instead of producing the failure bean.
            val urlPath = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=${T::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // 上传的二进制文件数据
                if (fileBytes == null) {
                    // As in uploadJsonBean, the reified cast fails for a subclass T and the catch
                    // below turns it into the -17 bean.
                    return AppBaseRequestBean(
                        -17, AppBaseApplication.application.getString(
                            R.string.request_failed
                        )
                    ) as T
                }
                // 1、拼接网络请求的参数
                val content = JSONObject()
                // 获取关联的登陆用户账号信息
                val userLoginInfo = WelderexAppAccountApi.loginUserInfo
                userLoginInfo?.let {
                    if (!it.uid.isNullOrEmpty() && it.uid != "0") {
                        content.put("uid", it.uid)
                        content.put("auth", it.auth)
                        content.put("mob", it.mobile)
                    }
                }
                // 唯一客户端id
                val clientId = requestClientId()
                if (!clientId.isNullOrEmpty()) {
                    content.put("cid", clientId)
                    // 添加通用参数
                    AppUrlHelper.putCommonParams(content)
                    // 外部参数注册
                    registerListener?.invoke(content)

                    val jsonObj: T? = if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        // Inside run, this is the url, which is why requestWithTimeCalibration
                        // below receives this rather than urlPath.
                        urlPath?.run {
                            // [content内容 + bytes数组]添加
                            val contentInfo = content.toString()
                            val logContent = JSONObject(contentInfo).apply {
                                if (has("auth")) put("auth", "***")
                            }
                            WelderexLogApi.info(tag, "content：[$logContent]")
                            val contentInfoBytes =
                                contentInfo.toByteArray(Charsets.UTF_8).copyOf()
                            // The body is a 3-byte length header, then the UTF-8 JSON, then the
                            // file bytes, the layout the upload api splits on.
                            val contentInfoLengthBytes = intToBytes(contentInfoBytes.size)
                            // [content字符串长度 + content内容 + bytes数组]添加
                            val bytes = ArrayUtils.addAll(contentInfoLengthBytes, *contentInfoBytes)
                            val postBytes = ArrayUtils.addAll(bytes, *fileBytes.copyOf())
                            // 请求结果返回
                            val jsonStr = requestWithTimeCalibration(this) { requestUrl ->
                                WelderexRequestClient.requestNetUpload(requestUrl, postBytes)
                            }
                            if (jsonStr.isNullOrEmpty()) {
                                null
                            } else {
                                runCatching {
                                    WelderexAppJsonApi.moshi.adapter(T::class.java)
                                        .nullSafe().fromJson(jsonStr)
                                }.onFailure {
                                    WelderexLogApi.exception(
                                        "WelderexAppJsonApi",
                                        it,
                                        "fromJson() jsonStr=${jsonStr} type=${T::class.java}"
                                    )
                                }.getOrNull()
                            }
                        }
                    } else {
                        // Logs the url built above. The response stays null and the caller gets
                        // the failure bean.
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$urlPath")
                        null
                    }

                    (jsonObj as? AppBaseRequestBean)?.let { bean ->
                        if (bean.state != -1) {
                            // Returned for any state other than -1; the clock-mismatch case is
                            // recalibrated and ends in -17.
                            return jsonObj
                        }
                        // 无效时间戳状态码：校准本地时间(net)
                        WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$urlPath).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            // Fallback instance created by reflection. T needs a public no-argument constructor
            // and must extend AppBaseRequestBean for the cast to succeed.
            val defaultBean = T::class.java.newInstance()
            (defaultBean as AppBaseRequestBean).apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            return defaultBean
        }

        /**
         * 适用于请求结果为同一类型的网络请求
         * @param domain 指定网络请求域名
         * @param api 指网络请求API
         * @param zm (Optional) function, called with the request JSON before the request is sent.
         * */
        inline fun <reified T : Any> jsonBeanRequest2(
            domain: String, api: String, noinline zm: ((JSONObject) -> Unit)? = null
        ): T? {
            // Built before the try, so the ts in the url is the clock at call time;
            // requestWithTimeCalibration can swap it if the server disagrees.
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanRequest() T::class.java=${T::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val json: JSONObject
                val user: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                // Every branch starts from an empty JSONObject. Only a logged-in user with a uid
                // other than empty or "0" adds uid, auth and mob.
                when (user) {

                    null -> {
                        json = JSONObject()
                    }

                    else -> {
                        when (user.uid.isNullOrEmpty() || user.uid == "0") {

                            true -> {
                                json = JSONObject()
                            }

                            else -> {
                                json = JSONObject()
                                json.put("uid", user.uid)
                                json.put("auth", user.auth)
                                json.put("mob", user.mobile)
                            }
                        }
                    }
                }
                // Without a cid none of the request runs and the method ends in the network_error
                // bean.
                val uniqueId = requestClientId()
                if (!uniqueId.isNullOrEmpty()) {
                    json.put("cid", uniqueId)
                    AppUrlHelper.putCommonParams(json)
                    // zm runs after the common params, so it can override any of them, dtype
                    // included.
                    zm?.invoke(json)

                    val data = json.toString()
                    var result: T? = null

                    if (!url.isNullOrEmpty()) {

                        // A refused url leaves result null. There is no early return, so the state
                        // check below sees null and the fallback bean is used.
                        if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        } else {
                            if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {


                                // A byte-array T is returned raw, without clock calibration and
                                // without any state check.
                                if (T::class == ByteArray::class) { //非全网统一请求字节流
                                    val buffer: ByteArray? = WelderexRequestClient.requestNetBuffer(
                                        url, data, isPost = true, isEncrypt = true
                                    )

                                    // For the reified T this is a checked cast; for ByteArray it
                                    // succeeds, and a null buffer stays null.
                                    result = buffer as T?
                                } else {

                                    // The buffer is decoded with String(it), which in Kotlin uses
                                    // UTF-8. A null buffer becomes an empty string, which the
                                    // check below treats as no data.
                                    val sdata = requestWithTimeCalibration(url = url) { requestUrl ->
                                        WelderexRequestClient.requestNetBuffer(
                                            requestUrl, data, isPost = true, isEncrypt = true
                                        )?.let { String(it) } ?: ""
                                    }
                                    if (!sdata.isNullOrEmpty()) {
                                        result = when (T::class) {

                                            String::class -> sdata as T?

                                            else -> try {
                                                // The inner catch takes any Throwable from Moshi,
                                                // logs the JSON and yields null, so the outer catch
                                                // only sees what escapes it.
                                                try {//支持部分JSON串空值解析
                                                    WelderexAppJsonApi.getMoshi().adapter(T::class.java).nullSafe().fromJson(sdata)
                                                } catch (e: Throwable) {
                                                    WelderexLogApi.exception(
                                                        "WelderexAppJsonApi", e, "fromJson() jsonStr=$sdata type=${T::class.java}"
                                                    )
                                                    null
                                                }
                                            } catch (e: Exception) {
                                                WelderexLogApi.eLog("${tag}->requestServerData() url=${url} cdata=${data} sdata=${sdata}")
                                                WelderexLogApi.exception(tag, e)
                                                null
                                            }
                                        }
                                    }
                                }
                                // recordRequest is reached only for a non-null result, so failures
                                // do not count toward the getcid or centerdict limits.
                                if (result != null) {
                                    recordRequest(url)
                                }
                            } else {
                                WelderexLogApi.wLog("[protocol] user has not agreed to the acme privacy policy. url=$url")
                            }
                        }
                    }

                    // Only a result that is an AppBaseRequestBean can leave through the return
                    // below, so T must be such a type for a successful call to reach the caller.
                    val bean = result as? AppBaseRequestBean
                    // 返回码：-1 时间校准约定返回码
                    if (bean != null) {
                        // State -1 means the server rejected the local clock. The method stores
                        // the server time and reports failure rather than retrying again.
                        if (bean.state != -1) {
                            return result
                        }
                        // 时间校单个请求返回码，更新下时间校准
                        WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (ex: Exception) {
                WelderexLogApi.exception(tag, ex)
            }

            //手机断网或其他网络错误处理回调，创建实例

            val bean = T::class.java.newInstance() as AppBaseRequestBean
            // The fallback uses network_error, not request_failed, so messages differ between
            // jsonBeanRequest2 and requestJsonBean for the same kind of failure.
            bean.state = -17
            bean.msg = AppBaseApplication.application.getString(R.string.network_error)
            return bean as T?
        }

        /**
         * 请求缓存的数据版本
         *
         * 返回值:
         * true：有模块数据更新
         * false：无更新或请求失败
         * */
        fun combineUpdate(gtype: String, on: ((String?, String, Boolean) -> Unit)?): Boolean {
            // Becomes true as soon as one of lesson, items, reading or order is found in the
            // answer with the expected JSON type and passed to ModuleStructureStore.
            var b = false
            // Maps each cached dtype to its cached version and is sent as the dtypes field, so the
            // server can answer with only the modules that changed.
            val ob = JSONObject()

            // gtypeId is used as a string key both for the module key lookup and for every
            // ModuleStructureStore update below.
            val gtypeId = WelderexAppEnvApi.gtypeId.toString()
            try {
                val currentTime = System.currentTimeMillis()
                val modules = ModuleStructureStore.getPriceDetail()
                WelderexLogApi.debug(tag, "combineUpdate() cached dtypes=${modules}")

                // 拼接用户已经拥有的模块数据 json 串
                val modulesData = DtypeVersionStore.getDtypeVersions(ModuleStructureStore.getModuleKey(gtypeId), modules)
                if (modulesData.isNotEmpty()) {
                    for (data in modulesData) {
                        val json = JSONObject(data)
                        val dtype = json.optString("dtype")
                        val version = json.optString("v")
                        // Entries missing either value are skipped rather than sent half-filled.
                        // Example: an entry with dtype a and v 3 adds a:3 to ob, while an entry
                        // whose v is missing is dropped.
                        if (dtype.isNullOrEmpty() || version.isNullOrEmpty()) continue
                        WelderexLogApi.dLog("combineUpdate() dtype=${dtype} version=${version}")
                        ob.put(dtype, version)
                    }
                } else {
                    WelderexLogApi.eLog("combineUpdate() cached dtypes=${modules} is null")
                }
                WelderexLogApi.dLog(
                    "combineUpdate() dtypes=${modules} cache structure data time=${System.currentTimeMillis() - currentTime}"
                )
            } catch (e: Throwable) {
                WelderexLogApi.exception(tag, e)
            }

            try {
                val currentTime = System.currentTimeMillis()
                // The lambda adds dtypes and gtype after the common params. requestStringByDomain
                // returns null on refusal, on failure and also for a state -1 answer.
                val data = requestStringByDomain("cms.", "combine_update.php?") {
                    it.put("dtypes", ob)
                    it.put("gtype", gtype)
                }
                // 拿到结果 json 数据 是否为空：
                // 不为空表示已购买的模块有更新，则进行模块内容的更新。
                // 为空表示所有内容均已是最新。
                if ((data?.length ?: 0) > 2 && JsonUtils.isJson(data!!)) {
                    val json = JSONObject(data)
                    val keys = json.keys()

                    //需要更新的模块
                    while (keys.hasNext()) {
                        // Only these four keys are acted on, each with its own JSON type: an
                        // object for lesson, items and reading, an array for order. A key with the
                        // wrong type is skipped by continue and does not set b.
                        when (val key = keys.next()) {
                            "lesson" -> {
                                val lessonJson = json.optJSONObject(key) ?: continue
                                b = true
                                ModuleStructureStore.updateLessonData(gtypeId, lessonJson)
                            }

                            "items" -> {
                                val itemsJson = json.optJSONObject(key) ?: continue
                                b = true
                                // The on callback is handed only to the items update; the other
                                // three updates receive just the gtype id and their JSON.
                                ModuleStructureStore.updateItemsData(gtypeId, itemsJson, on)
                            }

                            "reading" -> {
                                val readingJson = json.optJSONObject(key) ?: continue
                                b = true
                                ModuleStructureStore.updateReadingData(gtypeId, readingJson)
                            }

                            "order" -> {
                                val orderJson = json.optJSONArray(key) ?: continue
                                b = true
                                ModuleStructureStore.updateOrderData(gtypeId, orderJson)
                            }

                            else -> continue
                        }
                    }
                }
                WelderexLogApi.dLog(
                    "combineUpdate() update structure hasUpdate=$b data time=${System.currentTimeMillis() - currentTime}"
                )
            } catch (e: Throwable) {
                WelderexLogApi.exception(tag, e)
            }
            // False also when either try failed, so a caller cannot tell a failed check from an
            // up-to-date cache.
            return b
        }

        /**
         * 未同意隐私协议时不发起请求，返回 null
         * */
        fun requestNetData(url: String?, data: ByteArray?): WelderexResponseInfo? {
            // Only the privacy gate is applied here: no call limit, no credentials and no clock
            // retry. data is sent as given through the V5 client path.
            if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
            } else {
                WelderexLogApi.wLog("[protocol] user has not agreed to the acme privacy policy. url=$url")
                return null
            }
            // The answer info is returned as the client produced it, including null.
            return WelderexRequestClient.requestNetDataV5(url, data)
        }

        /**
         * Delegates to companionSimpleName, which falls back to FALLBACK_TAG when the class name
         * is empty.
         */
        val classTagValue: String by lazy { companionSimpleName.value }

        /**
         * 硬件设备请求授权激活
         */
        @SuppressLint("MissingPermission")
        fun requestDeviceAuth(): DeviceAuthRequestBean {

            // The body is one try/catch/finally expression. The catch returns a device_auth_failed
            // bean, and the finally stores the zero time of this attempt under 00595 whatever the
            // outcome: success, failure or exception.
            return try {
                // The serial number is sent as sn and, on success, also saved under 1105 in
                // preference space 1.
                val sn = WelderexAppEnvApi.deviceSn
                val snParams: (JSONObject) -> Unit = { it.put("sn", sn) }
                val url = AppUrlHelper.buildUrlWithDtype("passport.", "hw_activate.php?", WelderexAppEnvApi.getTs())
                var authRequestBean: DeviceAuthRequestBean? = null
                try {
                    WelderexLogApi.debug(
                        classTagValue,
                        "jsonBeanRequest() T::class.java=${DeviceAuthRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        if (loginUserInfo.uid.isNullOrEmpty().not() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    val cid = requestClientId()
                    if (cid.isNullOrEmpty().not()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        snParams(cdataJson)
                        // requestServerData2 applies the call limit, the privacy gate and the
                        // clock retry; the third argument is passed to requestNet as
                        // offlineRequest.
                        val response = requestServerData2<DeviceAuthRequestBean>(cdataJson.toString(), url, true)
                        val baseRequestBean: AppBaseRequestBean? = response as? AppBaseRequestBean
                        if (baseRequestBean != null) {
                            // A -1 answer stores the server time and leaves authRequestBean null,
                            // so the attempt is reported as a -17 failure.
                            if (baseRequestBean.state != -1) {
                                authRequestBean = response
                            } else {
                                // 本地时间异常，按服务器时间校准
                                val time = baseRequestBean.servertime
                                WelderexAppEnvApi.servertime = time?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            }
                        }
                    }
                } catch (exception: Exception) {
                    WelderexLogApi.exception(classTagValue, exception)
                }

                val authenticationBean =
                    authRequestBean ?: DeviceAuthRequestBean().apply {
                        state = -17
                        msg = AppBaseApplication.application.getString(R.string.request_failed)
                    }

                // 授权激活成功，保存数据
                when {
                    // State 1 stores both keys and the auth time in preference space 1 and flags
                    // the bean as authorized. The time stored is the current servertime, not a
                    // value from the answer.
                    authenticationBean.state == 1 -> {
                        StringPreferenceKey.put(1, "1102", authenticationBean.pubkey ?: "")
                        StringPreferenceKey.put(1, "1103", authenticationBean.hdbkey ?: "")
                        authenticationBean.deviceAuthTime = WelderexAppEnvApi.servertime
                        StringPreferenceKey.put(1, "1104", authenticationBean.deviceAuthTime)
                        StringPreferenceKey.put(1, "1105", sn)

                        authenticationBean.deviceAuthStatus = true
                        // 登录方式：由当前序列号授权的设备
                        if (WelderexAppEnvApi.isLoginBySerialAuthDevices()) {
                            if (authenticationBean.uid.isNullOrEmpty().not()
                                && authenticationBean.auth.isNullOrEmpty().not()
                            ) {
                                WelderexAppAccountApi.saveUserInfo(
                                    AppAccountInfo(
                                        authenticationBean.uid,
                                        authenticationBean.auth
                                    )
                                )
                            }
                        }
                    }

                    // Any other positive state is a refusal. A missing msg is chosen by whether an
                    // auth time was ever stored, then both keys are cleared and the time set to
                    // -1. Example: a first refusal with nothing stored says device_not_activated;
                    // after that reset a later refusal reads -1, not 0, and says
                    // device_auth_failed.
                    authenticationBean.state > 0 -> {
                        if (authenticationBean.msg.isNullOrEmpty()) {
                            val lastDeviceAuthTime: Long by StringPreferenceKey(1, "1104", 0L)
                            authenticationBean.msg = AppBaseApplication.application.getString(
                                if (lastDeviceAuthTime == 0L)
                                    R.string.device_not_activated
                                else
                                    R.string.device_auth_failed
                            )
                        }
                        StringPreferenceKey.put(1, "1102", "")
                        StringPreferenceKey.put(1, "1103", "")
                        StringPreferenceKey.put(1, "1104", -1L)
                    }

                    // For -17 the message is always replaced, using the same stored-time test, but
                    // the stored keys stay as they were, so a network failure does not deactivate
                    // a device.
                    authenticationBean.state == -17 -> {
                        val lastDeviceAuthTime: Long by StringPreferenceKey(1, "1104", 0L)
                        authenticationBean.msg = AppBaseApplication.application.getString(
                            if (lastDeviceAuthTime == 0L)
                                R.string.device_not_activated
                            else
                                R.string.device_auth_failed
                        )
                    }
                }
                // Negative states other than -17 fall through with the server's message unchanged.
                authenticationBean
            } catch (exception: Exception) {
                // Reached for exceptions outside the inner try, for example while writing
                // preferences; the finally still runs after this value is built.
                WelderexLogApi.exception(classTagValue, exception)
                val tmp = DeviceAuthRequestBean()
                tmp.apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.device_auth_failed)
                }
            } finally {
                // 记录本次授权请求的零点时间
                PreferenceDelegate.put("00595", WelderexAppEnvApi.getZeroTime())
            }
        }

        /**
         * 服务请求数据
         * @param cdata 请求参数(Json格式)
         * @param url 放API路径
         * @return 应答数据
         */
        inline fun <reified T : Any> requestServerData2(cdata: String, url: String?, offlineRequest: Boolean): T? {

            // Same contract as requestServerData except for the transport: text goes through
            // requestNet with offlineRequest, and a -1 state is left for the caller to handle.
            var response: T? = null
            if (!url.isNullOrEmpty()) {
                if (onApiCallLimitedCheck(url).not()) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                    // Early null on the call limit; the privacy refusal below also yields null but
                    // only logs.
                    return null
                }
                if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    var buffer: Any?
                    // Buffer请求
                    if (T::class.java == ByteArray::class.java) {
                        buffer = WelderexRequestClient.requestNetBuffer(
                            url, cdata,
                            offlineRequest, true
                        )
                        // A ByteArray T skips the clock retry and gets the raw buffer.
                        response = buffer as? T
                    } else {
                        val sdata: String?
                        sdata = requestWithTimeCalibration(url) {
                            WelderexRequestClient.requestNet(it, cdata, offlineRequest)
                        }
                        if (sdata.isNullOrEmpty().not()) {
                            if (T::class.java == String::class.java) {
                                response = sdata as? T
                            } else {
                                try {
                                    if (sdata.isNullOrEmpty().not()) {
                                        val result = runCatching {
                                            WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(sdata!!)
                                        }
                                        result.exceptionOrNull()?.let {
                                            WelderexLogApi.exception(
                                                "WelderexAppJsonApi", it,
                                                "fromJson() jsonStr=$sdata type=${T::class.java}"
                                            )
                                        }
                                        response = result.getOrNull()
                                    }
                                } catch (e: java.lang.Exception) {
                                    WelderexLogApi.eLog("${classTagValue}->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(classTagValue, e)
                                }
                            }
                        }
                    }
                    // Counted only on a non-null result; for urls other than getcid and centerdict
                    // the call changes nothing.
                    response?.also {
                        recordRequest(url)
                    }
                } else {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                }
            }
            return response
        }

        /**
         * 上传请求
         * @param cdata 附加数据(Json 格式)
         * @param url 请求路径
         * @return 应答数据
         */
        inline fun <reified T : Any> requestUpload(cdata: JSONObject, fileBuffer: ByteArray, url: String?): T? {
            // Starts null and is returned unchanged on a null url, a missing consent, an empty
            // answer or a parse error.
            var response: T? = null

            if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                // Unlike the other upload helpers, no credentials, cid or common params are added
                // here; cdata must already hold everything the server needs.
                if (url == null) return response
                val content = cdata.toString()
                WelderexLogApi.info(classTagValue, "content：[$content]")
                // The body is a length prefix holding the JSON's UTF-8 byte count, then the JSON
                // text bytes, then the file bytes. The receiver splits the JSON from the file using
                // that prefix. For a 10-byte JSON string, the JSON occupies the bytes after the
                // prefix and the file follows.
                val text = content.toByteArray(Charsets.UTF_8)
                val lengthPrefix = intToBytes(text.size)                  //前缀存储内容长度
                val body: ByteArray = ArrayUtils.addAll(
                    ArrayUtils.addAll(
                        lengthPrefix,
                        *text
                    ), *fileBuffer
                )

                // No call-limit check and no recordRequest: this path is never counted, even for a
                // url the limiter tracks.
                val sdata = requestWithTimeCalibration(url) { WelderexRequestClient.requestNet(it, body) }
                if (sdata.isNullOrEmpty().not()) {
                    val result = runCatching {
                        WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(sdata!!)
                    }
                    result.exceptionOrNull()?.let {
                        WelderexLogApi.exception(
                            "WelderexAppJsonApi", it,
                            "fromJson() jsonStr=$sdata type=${T::class.java}"
                        )
                    }
                    // Parse errors are logged with the answer and type and give a null result.
                    response = result.getOrNull()
                }
            } else {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
            }
            return response
        }

        /**
         * app请求API
         */

        /**
         * 正在下载中的请求, key为下载地址
         */
        private val downloadingCalls = ConcurrentHashMap<String, Call>()

        /**
         * 请求设备信息接口
         */
        public fun requestDevices(deviceInfo: String?): DevicesRequestBean {
            // Decided once, so the filler adds data only for a non-empty deviceInfo; otherwise the
            // body has no data field.
            val hasDeviceInfo = !deviceInfo.isNullOrEmpty()
            val configParams: (JSONObject) -> Unit = { cdataJson ->
                if (hasDeviceInfo) {
                    cdataJson.put("data", deviceInfo)
                }
            }
            // Computed before the try with the current ts, which the clock retry may replace.
            val url = AppUrlHelper.buildUrlWithDtype("passport.", "devices.php?", WelderexAppEnvApi.getTs())
            try {
                WelderexLogApi.debug(
                    tag,
                    "jsonBeanRequest() T::class.java=${DevicesRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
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
                    AppUrlHelper.putCommonParams(cdataJson)
                    configParams(cdataJson)
                    val cdata = cdataJson.toString()
                    // The chain tries, in order, an empty url, the call limit and the privacy
                    // gate; the first that fails makes result null and leads to the fallback.
                    val result: DevicesRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        // For DevicesRequestBean both class checks are false, so the text path
                        // through requestNetData and Moshi is the one that runs.
                        val data: DevicesRequestBean? = if (DevicesRequestBean::class.java == ByteArray::class.java) {
                            WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? DevicesRequestBean
                        } else {
                            // requestNetData gets the retry url and the same body on a
                            // clock-mismatch retry.
                            val sdata = requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestNetData(requestUrl, cdata, true)
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if (DevicesRequestBean::class.java == String::class.java) {
                                sdata as? DevicesRequestBean
                            } else {
                                try {
                                    if (!sdata.isNullOrEmpty()) {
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
                        if (data != null) {
                            recordRequest(url)
                        }
                        data
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    // The bean is returned for any state other than -1, server-side errors
                    // included.
                    val baseBean = result as? AppBaseRequestBean
                    if (baseBean != null) {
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
            // The fallback message is net_request_failed, which differs from the request_failed
            // used by requestJsonBean.
            val bean = DevicesRequestBean::class.java.newInstance() as AppBaseRequestBean
            bean.state = -17
            bean.msg = AppBaseApplication.application.getString(R.string.net_request_failed)
            return bean as DevicesRequestBean
        }

        /**
         * 发起请求, 若返回结果表明本地时间异常, 则校准服务器时间并用新的ts重试一次
         */
        @PublishedApi
        internal fun requestWithTimeCalibration(url: String, request: (String) -> String?): String? {
            // First attempt with the caller's url. ServerTimeSync.parseServerTime inspects the
            // answer; a non-null time means the server flagged the local clock.
            val sdata = request(url)
            val serverTime = ServerTimeSync.parseServerTime(sdata)
            if (serverTime != null) {
                // The server time is stored first, so getTs() on the next line already produces a
                // corrected ts for the retry url.
                WelderexAppEnvApi.servertime = serverTime
                // replaceTimestamp swaps the ts value in the url. Null means there was no ts to
                // replace, and the first answer is returned as it came.
                val retryUrl = url.replaceTimestamp(WelderexAppEnvApi.getTs())
                if (retryUrl == null) {
                    WelderexLogApi.nLog("abnormal local time and calibrationTime, no ts to retry. url=$url")
                    return sdata
                }
                WelderexLogApi.nLog("abnormal local time and calibrationTime, retry. url=$retryUrl")
                // Exactly one retry. If the retry is flagged again, the server time is updated
                // once more but the retry answer is still returned, and the caller then sees
                // whatever state it carries, for example -1.
                val retryData = request(retryUrl)
                val retryServerTime = ServerTimeSync.parseServerTime(retryData)
                if (retryServerTime != null) {
                    WelderexAppEnvApi.servertime = retryServerTime
                    WelderexLogApi.eLog("abnormal local time after retry. url=$retryUrl")
                }
                return retryData
            }
            // Normal case: no server time in the answer, so it is returned untouched, null
            // included.
            return sdata
        }

        /**
         * 下载文件, 同一地址正在下载时直接回调失败
         */
        public fun downloadFile(url: String, destFile: File, listener: DownloadListener) {
            // A url that is already a key in pendingDownloads is rejected through onDownloadError without
            // touching destFile. Otherwise the download runs on the io executor and this method
            // returns at once.
            if (pendingDownloads.putIfAbsent(url, true) != null) {
                // A concurrent download of the same url is refused without touching destFile; the
                // exception message includes the url.
                listener.onDownloadError(url, Exception("url=$url \u6b63\u5728\u4e0b\u8f7d\u4e2d"))
                return
            }
            // The private downloadFile runs on WelderexAppThreadApi's executor, and its finally
            // block removes the pendingDownloads entry added above.
            WelderexAppThreadApi.executeTask { downloadFile(destFile, url, listener) }
        }

        /**
         * 更新本地dns数据
         */
        public fun updateLocalDns() {
            // The empty lambda adds no fields, so the body is just credentials, cid and common
            // params. A null answer is passed on as is.
            val dnsData = requestStringByDomain("datacenter.", "localdns.php?") { }
            val dns = WelderexRequestDns.instance
            val application = AppBaseApplication.application
            val isShangdi = WelderexAppEnvApi.isShangdi
            val serverTag = WelderexAppEnvApi.serverTag
            // serverTag may be null and is then passed on as an empty string.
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
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                return null
            }
            // Only the privacy gate applies; no credentials, call limit or clock retry are
            // involved.
            return WelderexRequestClient.requestNetFile(url, savePath, isEncrypt, onProgress)
        }

        /**
         * 语法分析, isStream为true时使用流式接口
         */
        public fun requestGrammarAnalysis(
            isStream: Boolean,
            sentence: String,
            onMessage: (Boolean, String?, String?) -> Unit,
            onError: (Throwable) -> Unit
        ) {
            // Each flag value maps to its own workflow constant; the sentence becomes the prompt
            // through requestAgent's default filler.
            if (isStream) {
                requestAgent(
                    true, AppUrlConstant.AppAgentWorkflow.AGENT_REQ_GRAMMAR_ANALYSIS_STREAM, sentence, onMessage,
                    onError
                )
            } else {
                requestAgent(
                    false, AppUrlConstant.AppAgentWorkflow.AGENT_REQ_GRAMMAR_ANALYSIS, sentence, onMessage, onError
                )
            }
        }

        public fun requestNetFileBytes(
            url: String?,
            onProgress: ((Long, Long) -> Unit)?,
            isEncrypt: Boolean
        ): ByteArray? {
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                return null
            }
            // Same gate as downloadNetFile, but the content comes back in memory instead of being
            // written to a path.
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
        ): Call? {
            // Refusal is reported twice, in the log and through onError with a SecurityException,
            // and null is returned so the caller has no Call to cancel.
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                onError(SecurityException("User has not agreed to the Welderex privacy policy."))
                return null
            }
            try {
                val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                val cdataJson = JSONObject()
                // The body is built like a plain request: credentials for a real uid, then cid,
                // common params and finally configParams.
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = requestClientId()
                // Without a cid the method returns null and, unlike the privacy refusal, onError
                // is not called.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    configParams?.invoke(cdataJson)
                    // The Call from streamRequestNetData is returned so the caller can cancel the
                    // stream.
                    return WelderexRequestClient.streamRequestNetData(
                        url, cdataJson.toString(), true, true, null, onMessage, onError
                    )
                }
            } catch (e: Exception) {
                // Exceptions while building the body are only logged; null is returned and onError
                // is not invoked.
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
                // Claiming, with isOnlyQuery false, needs a logged-in user or an explicit uid
                // other than "0"; a query alone is allowed for anyone.
                if (!isOnlyQuery && !WelderexAppAccountApi.isLogin && (uid.isNullOrEmpty() || uid == "0")) {
                    WelderexLogApi.eLog(
                        "$tag->experience() failed isOnlyQuery=$isOnlyQuery uid=$uid \u975e\u767b\u5f55\u7528\u6237\u4e0d\u80fd\u9886\u53d6\u4f53\u9a8c\u671f"
                    )
                    return
                }
                // Runs after the credentials, so an explicit uid replaces the logged-in uid in the
                // body. query is 1 for a query and 0 for a claim.
                val configParams: (JSONObject) -> Unit = { cdataJson ->
                    cdataJson.put("query", if (isOnlyQuery) 1 else 0)
                    if (!uid.isNullOrEmpty()) {
                        cdataJson.put("uid", uid)
                    }
                    if (!source.isNullOrEmpty()) {
                        cdataJson.put("source", source)
                    }
                }
                val url = AppUrlHelper.buildUrlWithDtype("pay.", "experience.php?", WelderexAppEnvApi.getTs())
                // run lets the success path leave early with return@run, while every failure falls
                // to the -17 bean at the end of the block.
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
                            AppUrlHelper.putCommonParams(cdataJson)
                            configParams(cdataJson)
                            val cdata = cdataJson.toString()
                            // An empty url ends in the fallback like any other refusal.
                            val result: AppOrderInfo? = if (url.isNullOrEmpty()) {
                                null
                            } else if (!onApiCallLimitedCheck(url)) {
                                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                                null
                            } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                                // For AppOrderInfo neither class check matches, so the response is
                                // read as text and parsed with Moshi.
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
                                    recordRequest(url)
                                }
                                data
                            } else {
                                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                                null
                            }
                            val baseBean = result as? AppBaseRequestBean
                            if (baseBean != null) {
                                if (baseBean.state != -1) {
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
                    bean.msg = AppBaseApplication.application.getString(R.string.net_request_failed)
                    bean as AppOrderInfo
                }
                // Only state 1 changes anything. A query stores the returned content text under
                // 00594; a claim stores the zero time and the returned uid only when
                // WelderexAppAuthApi.isAuthorize accepts the answer.
                if (info.state == 1) {
                    if (isOnlyQuery) {
                        val content = info.info?.content
                        if (!content.isNullOrEmpty()) {
                            PreferenceDelegate.put("00594", info.info!!.content!!)
                        }
                    } else if (WelderexAppAuthApi.isAuthorize(info, true)) {
                        PreferenceDelegate.put("00592", WelderexAppEnvApi.getZeroTime())
                        PreferenceDelegate.put("00591", info.uid ?: "")
                    }
                }
            } catch (e: Exception) {
                // Errors are logged. The method returns nothing, so callers learn the outcome only
                // from the stored preferences.
                WelderexLogApi.exception(tag, e)
            }
        }

        private val requestRecords = ConcurrentHashMap<String, ApiCallRecord>()

        /**
         * @param stream true requests a streamed translation, false a plain one.
         */
        fun requestTranslate(
            stream: Boolean,
            sentence: String,
            onMessage: (Boolean, String?, String?) -> Unit,
            onError: (Throwable) -> Unit
        ) {
            // true picks the streaming workflow, false the single-response one; both go through
            // requestAgent with the sentence as prompt.
            if (stream) {
                requestAgent(
                    true,
                    AppUrlConstant.AppAgentWorkflow.AGENT_REQ_TRANSLATE_STREAM,
                    sentence,
                    onMessage,
                    onError
                )
            } else {
                requestAgent(
                    false,
                    AppUrlConstant.AppAgentWorkflow.AGENT_REQ_TRANSLATE,
                    sentence,
                    onMessage,
                    onError
                )
            }
        }

        fun sendFeedback(content: String?, lastMessageTime: Long?): AppBaseRequestBean {
            try {
                var hasContent = false
                // Null or empty content is neither submitted nor saved locally: the call then only
                // fetches.
                if (content != null && content.isNotEmpty()) {
                    // hasContent decides what SubmitMessageParams adds and whether the user's own
                    // message is saved locally on success.
                    hasContent = true
                }
                // Runs after uid, auth, mob, cid and the common params are in place: a submit of
                // the content, else a fetch of the messages since lastMessageTime.
                val buildParams: (JSONObject) -> Unit = SubmitMessageParams(hasContent, lastMessageTime, content)
                // The url carries companion.getTs(). A null or empty result skips the request and ends
                // in the failure bean.
                val urlHelper = AppUrlHelper.Companion
                val companion = WelderexAppEnvApi.Companion
                val url =
                    urlHelper.buildUrlWithDtype("uc.", "feedback.php?", companion.getTs())
                // Holds the outcome of the run block: the parsed bean on success, or the failure
                // bean assigned at the end of the block.
                var response: Any? = null
                var cdata = ""
                // The labelled run block lets return@request skip the fallback assignment while
                // response keeps the server bean.
                run request@{
                    try {
                        WelderexLogApi.debug(
                            logTag,
                            "jsonBeanRequest() T::class.java=" + FeedbackRequestBean::class.java
                                    + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                        )
                        val loginUserInfo: AppAccountInfo? =
                            WelderexAppAccountApi.Companion.loginUserInfo
                        val params = JSONObject()
                        if (loginUserInfo != null) {
                            val uid: CharSequence? = loginUserInfo.uid
                            if (uid != null
                                && uid.isNotEmpty()
                                && loginUserInfo.uid != "0"
                            ) {
                                params.put(
                                    "uid",
                                    loginUserInfo.uid
                                )
                                params.put(
                                    "auth",
                                    loginUserInfo.auth
                                )
                                params.put(
                                    "mob",
                                    loginUserInfo.mobile
                                )
                            }
                        }
                        val sequence: CharSequence? = requestClientId()
                        if (sequence != null && sequence.isNotEmpty()) {
                            params.put("cid", sequence)
                            urlHelper.putCommonParams(params)
                            buildParams(params)
                            cdata = params.toString()
                            // A null or empty url leaves response null and ends in the fallback.
                            if (url != null && url.isNotEmpty()) {
                                response = if (!onApiCallLimitedCheck(url)) {
                                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                                    null
                                } else if (companion.isAgreeWelderexProtocol()) {
                                    // FeedbackRequestBean is neither ByteArray nor String, so the
                                    // text path runs: the buffer is decoded with String(it), UTF-8
                                    // in Kotlin, and parsed with Moshi.
                                    if ((FeedbackRequestBean::class.java as Class<*>)
                                        == ByteArray::class.java
                                    ) {
                                        val buffer = WelderexRequestClient.requestNetBuffer(
                                            url,
                                            cdata,
                                            true,
                                            true
                                        )
                                        buffer as? FeedbackRequestBean
                                    } else {
                                        val responseText =
                                            requestWithTimeCalibration(
                                                url
                                            ) { requestUrl ->
                                                WelderexRequestClient.requestNetBuffer(requestUrl, cdata, true, true)
                                                    ?.let { String(it) } ?: ""
                                            }
                                        if (!responseText.isNullOrEmpty()) {
                                            if ((FeedbackRequestBean::class.java as Class<*>) == String::class.java) {
                                                responseText as? FeedbackRequestBean
                                            } else {
                                                try {
                                                    val api = WelderexAppJsonApi
                                                    val result =
                                                        runCatching {
                                                            val adapter: JsonAdapter<FeedbackRequestBean> = api
                                                                .moshi.adapter(
                                                                    FeedbackRequestBean::class.java
                                                                ).nullSafe()
                                                            adapter.fromJson(responseText)
                                                        }
                                                    result.onFailure {
                                                        WelderexLogApi.exception(
                                                            "WelderexAppJsonApi",
                                                            it,
                                                            "fromJson() jsonStr=" + responseText + " type=" + FeedbackRequestBean::class.java
                                                        )
                                                    }
                                                    result.getOrNull()
                                                } catch (e: java.lang.Exception) {
                                                    WelderexLogApi.eLog(
                                                        logTag + "->requestServerData() url=" + url + " sdata=" + responseText
                                                    )
                                                    WelderexLogApi.exception(
                                                        logTag,
                                                        e
                                                    )
                                                    null
                                                }
                                            }
                                        } else {
                                            null
                                        }
                                    }?.let {
                                        // Counted only when a bean came back; the let also passes
                                        // the bean through unchanged as the value of response.
                                        recordRequest(url)
                                        it
                                    }
                                } else {
                                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                                    null
                                }
                            }
                            val base = response as? AppBaseRequestBean
                            if (base != null) {
                                // Any state but -1 leaves the run block with response holding the
                                // bean; -1 recalibrates the clock and falls to the fallback.
                                if (base.state != -1) {
                                    return@request
                                }
                                val companion1 =
                                    WelderexAppEnvApi.Companion
                                companion1.servertime = base.servertime?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        WelderexLogApi.exception(logTag, e)
                    }
                    // The fallback is stored in response before its fields are set, so after the
                    // block response holds a FeedbackRequestBean on every path.
                    FeedbackRequestBean::class.java.newInstance()
                        .also {
                            response = it
                        }.apply {
                            state = -17
                            msg = AppBaseApplication.application.getString(
                                R.string.request_failed
                            )
                        }
                }
                val bean = response as FeedbackRequestBean
                // Local saving happens only for state 1. The user's own message is saved with type
                // 1 and a time in seconds, servertime / 1000.
                if (bean.state == 1) {
                    if (hasContent) {
                        val info =
                            AppFeedbackInfo()
                        info.message_type = 1
                        info.message_time =
                            WelderexAppEnvApi.Companion.servertime / 1000
                        info.message_content = content
                        AppFeedbackRepository.save(
                            info,
                            true
                        )
                    }
                    if (!bean.messages.isNullOrEmpty()) {
                        // Each key is parsed as the message time and each value as a type prefix
                        // plus text: the first character maps c to 1, s to 2 and a to 3, and the
                        // text starts at index 2. Example: key 1700 with value "s ok" saves type
                        // 2, time 1700 and text "ok". A non-numeric key throws, and the method
                        // returns the generic -17 AppBaseRequestBean.
                        bean.messages!!.forEach {
                            val info =
                                AppFeedbackInfo()
                            val prefix = it.value.substring(0, 1)
                            val text = it.value.substring(2)
                            when (prefix) {
                                "c" -> info.message_type = 1
                                "s" -> info.message_type = 2
                                "a" -> info.message_type = 3
                            }
                            info.message_time = it.key.toLong()
                            info.message_content = text
                            AppFeedbackRepository.save(
                                info,
                                false
                            )
                        }
                        // Invoked once after all messages are saved, and only when the server sent
                        // some.
                        AppBaseApplication.application.invalidateAppFeedbackMessageCallback?.invoke()
                    }
                }
                // A FeedbackRequestBean is returned whatever its state; only exceptions end in the
                // plain AppBaseRequestBean below.
                return response as FeedbackRequestBean
            } catch (e: java.lang.Exception) {
                WelderexLogApi.exception(logTag, e)
            }
            // This bean is not a FeedbackRequestBean, so callers that need the subclass must check
            // the type.
            return AppBaseRequestBean(
                -17,
                AppBaseApplication.application.getString(
                    R.string.request_failed
                )
            )
        }

        /**
         * @param extraParams adds request specific fields to the request json, which already holds
         *         uid, auth, mob and cid
         * @return the response json, or null when the request failed
         */
        fun requestString(
            url: String,
            extraParams: ((JSONObject) -> Unit)?
        ): String? {
            // Returns the raw answer text, not a bean. The text is parsed as AppBaseRequestBean
            // only to spot a -1 state, which yields null; any other state, errors included, is
            // returned for the caller to interpret.
            val cdata: String
            var sdata: String
            var request: Any? = null
            var json: String? = null
            try {
                val loginUserInfo: AppAccountInfo? =
                    WelderexAppAccountApi.Companion.loginUserInfo
                val params = JSONObject()
                if (loginUserInfo != null) {
                    val uid: CharSequence? = loginUserInfo.uid
                    if (uid != null
                        && uid.isNotEmpty()
                        && loginUserInfo.uid != "0"
                    ) {
                        params.put(
                            "uid",
                            loginUserInfo.uid
                        )
                        params.put(
                            "auth",
                            loginUserInfo.auth
                        )
                        params.put(
                            "mob",
                            loginUserInfo.mobile
                        )
                    }
                }
                val sequence: CharSequence? = requestClientId()
                // Without a cid, json stays null and the method returns null.
                if (sequence != null && sequence.isNotEmpty()) {
                    params.put("cid", sequence)
                    AppUrlHelper.putCommonParams(params)
                    // extraParams runs after the common params, so it can override any of them.
                    extraParams?.invoke(params)
                    cdata = params.toString()

                    if (url.isNotEmpty()) {
                        request = if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.Companion.isAgreeWelderexProtocol()) {
                            // String is not ByteArray, so the text branch is the one taken, and
                            // the next check compares String with itself, so the text is returned
                            // without going through Moshi.
                            if ((String::class.java as Class<*>) == ByteArray::class.java) {
                                val buffer = WelderexRequestClient.requestNetBuffer(
                                    url,
                                    cdata,
                                    true,
                                    true
                                )
                                buffer as? String
                            } else {
                                val responseText = requestWithTimeCalibration(url) { requestUrl ->
                                    WelderexRequestClient.requestNetBuffer(requestUrl, cdata, true, true)
                                        ?.let { String(it) } ?: ""
                                }
                                if (!responseText.isNullOrEmpty()) {
                                    if (String::class.java == String::class.java) {
                                        responseText as? String
                                    } else {
                                        try {
                                            val api = WelderexAppJsonApi
                                            val result =
                                                runCatching {
                                                    val adapter: JsonAdapter<String> = api
                                                        .moshi.adapter(
                                                            String::class.java
                                                        ).nullSafe()
                                                    adapter.fromJson(responseText)
                                                }
                                            result.onFailure {
                                                WelderexLogApi.exception(
                                                    "WelderexAppJsonApi",
                                                    it,
                                                    "fromJson() jsonStr=" + responseText + " type=" + String::class.java
                                                )
                                            }
                                            result.getOrNull()
                                        } catch (e: java.lang.Exception) {
                                            WelderexLogApi.eLog(
                                                logTag + "->requestServerData() url=" + url + " sdata=" + responseText
                                            )
                                            WelderexLogApi.exception(
                                                logTag,
                                                e
                                            )
                                            null
                                        }
                                    }
                                } else {
                                    null
                                }
                            }?.let {
                                // The text is kept in sdata and counted with recordRequest before
                                // it becomes request.
                                sdata = it
                                recordRequest(url)
                                sdata
                            }
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                    }
                    var responseJson = request as? String
                    if (responseJson != null) {
                        // Text that does not parse as AppBaseRequestBean makes bean null; such
                        // text is still returned unchanged.
                        val bean: AppBaseRequestBean? = if (responseJson.isNotEmpty()) {
                            val api = WelderexAppJsonApi
                            val result =
                                runCatching {
                                    val adapter: JsonAdapter<AppBaseRequestBean> = api
                                        .moshi.adapter(
                                            AppBaseRequestBean::class.java
                                        ).nullSafe()
                                    adapter.fromJson(responseJson)
                                }
                            result.onFailure {
                                WelderexLogApi.exception(
                                    "WelderexAppJsonApi",
                                    it,
                                    "fromJson() jsonStr=" + responseJson + " type=" + AppBaseRequestBean::class.java
                                )
                            }
                            result.getOrNull()
                        } else {
                            null
                        }
                        // Example: an answer with state -1 and a servertime sets
                        // WelderexAppEnvApi.servertime and returns null, while an answer with
                        // state 0 is returned as text.
                        if (bean != null && bean.state == -1) {
                            val companion =
                                WelderexAppEnvApi.Companion
                            companion.servertime = bean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            return null
                        } else {
                            json = responseJson
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                WelderexLogApi.exception(logTag, e)
            }
            return json
        }

        private val cachedRequests = ConcurrentHashMap<String, CachedRequest>()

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
            val fillParams: (JSONObject) -> Unit = CouponDilateParams(nid, grant, kline, original_uid, phones_list?.filterNotNull())
            // Built before the try with the current ts; fillParams runs after the common params,
            // so its fields take precedence.
            val url = AppUrlHelper.buildUrlWithDtype(
                "grant.",
                "addexpgethongbao.php?",
                WelderexAppEnvApi.getTs()
            )
            var data: GenCouponBean? = null
            try {
                WelderexLogApi.debug(
                    tag,
                    "jsonBeanRequest() T::class.java=${GenCouponBean::class.java}" +
                        " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                if (loginUserInfo != null) {
                    if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                }
                val cid = requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    fillParams(cdataJson)
                    val cdata = cdataJson.toString()
                    var result: GenCouponBean? = null
                    if (!url.isNullOrEmpty()) {
                        if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            // requestNetData gets the retry url on a clock mismatch; a null answer
                            // becomes an empty string, which the next check treats as no data.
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
                                    WelderexLogApi.eLog(tag + "->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(tag, e)
                                    null
                                }
                            } else {
                                null
                            }
                            // Only a parsed bean is counted.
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
                        // A -1 answer stores the server time and leaves data null, so the method
                        // returns the request_error_msg fallback.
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
                WelderexLogApi.exception(tag, e)
            }
            // Fallback built by reflection with state -17 and request_error_msg when nothing
            // usable came back.
            val bean: GenCouponBean = data ?: run {
                val failed = GenCouponBean::class.java.newInstance() as AppBaseRequestBean
                failed.state = -17
                failed.msg = AppBaseApplication.application.getString(R.string.request_error_msg)
                failed as GenCouponBean
            }
            // On success the bean and each list item are tagged with nid and with the condition
            // fields of the promotion found by nid. When no promotion is found, the item fields
            // are set to null while the bean's own fields keep what the server sent.
            if (bean.isSuccess) {
                WelderexLogApi.dLog("[EVENT] genCoupon() success")
                bean.nid = nid
                val couponInfo = AppPromotionStore.getCouponInfo(nid)
                bean.list?.forEach { item ->
                    item.nid = nid
                    item.applylist = couponInfo?.condition?.applylist
                    item.applyall = couponInfo?.condition?.applyall
                    item.couponname = couponInfo?.condition?.couponname
                }
                couponInfo?.apply {
                    bean.applylist = condition?.applylist
                    bean.applyall = condition?.applyall
                    bean.couponname = condition?.couponname
                }
                // An empty indent gives compact JSON. The json is empty if serialization fails, and
                // it is still stored under "1203".
                val indent = ""
                val json = runCatching {
                    val adapter = WelderexAppJsonApi.moshi.adapter(GenCouponBean::class.java).nullSafe()
                    (if (indent.isEmpty()) adapter else adapter.indent(indent)).toJson(bean)
                }.onFailure { e ->
                    WelderexLogApi.exception("WelderexAppJsonApi", e)
                }.getOrNull()
                // Stored even when serialization failed; an empty string then replaces the earlier
                // value under 1203.
                StringPreferenceKey.put(0, "1203", json ?: "")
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
                // This overload sends cdata as given, adds no credentials or cid, and returns the
                // text without looking at its state.
                val clientData = cdata ?: ""
                if (url.isEmpty()) {
                    return null
                }
                // Each refusal returns null before the network is touched.
                if (!onApiCallLimitedCheck(url)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                    return null
                }

                if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the examplecorp privacy policy. url=$url")

                    return null
                }
                // staticValue is passed as the third argument of requestNetData. A null answer
                // becomes an empty string and thus null from this method.
                val sdata = requestWithTimeCalibration(url) { requestUrl ->
                    WelderexRequestClient.requestNetData(requestUrl, clientData, staticValue, true, null).orEmpty()
                }
                // Only a non-empty answer is counted and returned; an exception anywhere is logged
                // and also gives null.
                if (!sdata.isNullOrEmpty()) {

                    // 记录API请求
                    recordRequest(url)

                    return sdata
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            return null
        }

        /**
         * 用户同意隐私协议后请求字符串数据
         *
         * @param url   请求地址
         * @param cdata 请求参数
         */
        fun requestNetText(url: String?, cdata: String, ciphertext: Boolean, dlog: Boolean, heads: Headers? = null): String? {
            // Only the privacy gate: no call limit, no clock retry and no recordRequest, so the
            // caller gets whatever requestNetData returns.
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

            // A null or empty url skips the clock retry and goes straight to the client; any other
            // url is retried once on a clock mismatch.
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
            // runCatching is inline, so the return inside it leaves readCachedString directly; an
            // exception is logged and the method returns null.
            runCatching {
                // The store key comes from buildRequestKey, so cached entries are kept apart per
                // gtypeId.
                val info = PricePageResourceStore.findResource(
                    buildRequestKey(WelderexAppEnvApi.gtypeId),
                    requestCacheKey
                )
                if (info != null && info.resValue != null) {
                    // resValueMd5 is read as the storage time in seconds and compared with
                    // servertime in seconds. Example: stored at 1000, now 1500 and expires 600
                    // give age 500 and a hit; expires 500 gives a miss.
                    val originTime = info.resValueMd5?.toLongOrNull()
                    val now = WelderexAppEnvApi.servertime / 1000
                    if (originTime != null && now - originTime < expires) {
                        // getSafeString is applied to the cached text before it is returned.
                        return WelderexAppStringApi.getSafeString(info.resValue)
                    }
                }
            }.onFailure { e ->
                WelderexLogApi.exception(tag, e)
            }
            return null
        }

        private val requestRecordCache = ConcurrentHashMap<String, RequestRecord>()

        /**
         * 获取客户端ID
         * @return 客户端ID | null
         */
        fun requestClientId(): String? {
            // Synchronized on the companion so two threads without a client id do not both fetch
            // one; the second waits and then finds the id stored by the first. The network request
            // below runs while the lock is held, so other requests needing a cid wait for it.
            synchronized(this@Companion) {
                try {
                    // A stored id short-circuits everything, so the fetch only runs until the
                    // first success.
                    val clientId = WelderexAppEnvApi.clientId
                    if (!clientId.isNullOrEmpty()) {
                        return clientId
                    }

                    val cdataJson = JSONObject()
                    val atypeId: Int = WelderexAppEnvApi.atypeId
                    // The channel comes from metadata and also feeds the token below.
                    val umengChannel: String = ChannelInfo.getMetaData("UMENG_CHANNEL")
                    // token is the MD5 of "n", the atype id, the channel and "dct" joined.
                    // Example: atype id 5 and channel c hash the text n5cdct. A null digest is
                    // sent as an empty string.
                    val token: String = WelderexAppStringApi.getMD5String("n" + atypeId + umengChannel + "dct") ?: ""
                    var system: String = ""
                    try {
                        // The OS release is URL-encoded; if UTF-8 were unsupported the raw value
                        // is used instead.
                        system = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
                    } catch (uee: UnsupportedEncodingException) {
                        WelderexLogApi.exception(tag, uee)
                        system = Build.VERSION.RELEASE
                    }

                    cdataJson.put("pf", "n")
                    cdataJson.put("dtype", atypeId)
                    cdataJson.put("chn", umengChannel)
                    cdataJson.put("token", token)
                    cdataJson.put("ADID", WelderexAppEnvApi.getWelderexDeviceUUID())
                    cdataJson.put("ver", AppVersion.versionName())
                    cdataJson.put("mod", Build.MODEL)
                    cdataJson.put("os", system)
                    // dtype was first put as a number; this put replaces it with the same value as
                    // a string, so the body carries the string form.
                    cdataJson.put("dtype", WelderexAppEnvApi.atypeId.toString())
                    cdataJson.put("atype", WelderexAppEnvApi.atypeId.toString())
                    cdataJson.put("app_type", "s")
                    cdataJson.put("device_name", ChannelInfo.getSystemProperty("ro.product.name", ""))
                    cdataJson.put(
                        "deviceType",
                        WelderexAppUiApi.deviceType,
                    )

                    // No credentials or common params are added; the body only describes the
                    // device and the app.
                    val url = AppUrlHelper.buildUrlWithDtype("uc.", "getcid.php?", WelderexAppEnvApi.getTs())
                    val cdata = cdataJson.toString()

                    // 请求服务端并解析为 CidRequestBean
                    val cid: CidRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        val beanClass: Class<*> = CidRequestBean::class.java
                        val result: CidRequestBean? = if (beanClass == ByteArray::class.java) {
                            WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? CidRequestBean
                        } else {
                            // The id is fetched with a GET request, with needUserRequestToken set;
                            // the retry url replaces requestUrl on a clock mismatch.
                            val sdata = requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestWithGetMethod(
                                    url = requestUrl,
                                    cdata = cdata,
                                    needUserRequestToken = true,
                                )
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if (beanClass == String::class.java) {
                                sdata as? CidRequestBean
                            } else {
                                try {
                                    val parsed = runCatching {
                                        WelderexAppJsonApi.moshi.adapter(CidRequestBean::class.java).nullSafe().fromJson(sdata)
                                    }
                                    parsed.exceptionOrNull()?.let {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$sdata type=${CidRequestBean::class.java}",
                                        )
                                    }
                                    parsed.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("$tag->requestServerData() url=$url cdata=$cdata sdata=$sdata")
                                    WelderexLogApi.exception(tag, e)
                                    null
                                }
                            }
                        }
                        if (result != null) {
                            recordRequest(url)
                        }
                        result
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }

                    if (cid == null) {
                        return null
                    }
                    // Only state 1 with a non-empty cid is accepted. A -1 here means the clock was
                    // still rejected after the retry in requestWithTimeCalibration, and it is only
                    // logged.
                    if (cid.state != 1) {
                        if (cid.state == -1) {
                            WelderexLogApi.nLog("abnormal local time after retry(request() domain=uc. api=getcid.php?).")
                        }
                        return null
                    }
                    if (cid.cid.isNullOrEmpty()) {
                        return null
                    }
                    // The ts of the successful fetch is saved under 00681 before the id is stored;
                    // the returned value is read back from WelderexAppEnvApi.
                    PreferenceDelegate.put("00681", WelderexAppEnvApi.getTs())
                    WelderexAppEnvApi.setClientId(cid.cid)
                    return WelderexAppEnvApi.clientId
                } catch (e: Exception) {
                    WelderexLogApi.exception(tag, e)
                }
                return null
            }
        }

        /**
         * 获取商品购买页面信息
         * @param pageType 页面类型
         */
        suspend fun pricePage2(pageType: String, dtypeIds: List<String>?) {
            // Null or empty dtype ids stop the call before any request or store access.
            if (dtypeIds.isNullOrEmpty()) {
                WelderexLogApi.nLog("pricePage() failed pageType=$pageType dtypeIds is null")
                return
            }
            // 访问api
            val res = withContext(Dispatchers.IO) {
                // jsonBeanRequest3 returns a bean in every case, a -17 one on failure, and
                // saveFeedback still receives it.
                jsonBeanRequest3<AppPricePageBean>(
                    domain = "soc.",
                    api = "price_page.php?"
                ) { json ->
                    val dtypeJsonArray = JSONArray().apply {
                        dtypeIds.forEach {
                            put(it)
                        }
                    }
                    // The ids are sent as a JSON array under dtype_id_list, with page fixed to pay
                    // and page_type from the caller.
                    json.put("page", "pay")
                    json.put("dtype_id_list", dtypeJsonArray)
                    json.put("page_type", pageType)
                }
            }
            // 保存请求反馈信息
            withContext(Dispatchers.IO) {
                saveFeedback(res)
            }

            // 资源处理
            val dtypeIdResourceMap = Ref.ObjectRef<List<String>>()
            withContext(Dispatchers.IO) {
                // The same Ref object is passed to parsePageResources and then to
                // loadPageResources, so the second step sees what the first left in it. Each step
                // runs in its own IO context, one after the other.
                parsePageResources(dtypeIds, dtypeIdResourceMap)
            }

            // 预加载资源
            withContext(Dispatchers.IO) {
                loadPageResources(dtypeIdResourceMap)
            }
        }

        /**
         * 获取促销个人数据
         * @param action     操作类型
         * @param nid        促销活动nid
         * @return 个人信息
         */
        fun getPromotionPersonalData2(action: String?, nid: String?): AppPersonalDataInfo? {
            var result: AppPersonalDataInfo? = null
            // An empty action returns null without a request.
            if (action.isNullOrEmpty()) {
                WelderexLogApi.nLog("getPromotionPersonalData() failed action=$action nid=$nid")
                return result
            }

            // The value of the chain is returned: null when the request fails or the answer is
            // empty, otherwise the parsed info.
            return requestStringByDomain(
                "pay.",
                "personal_data.php?",
            ) { cdata ->
                cdata.put("action", action)
                // nid is put even when null; JSONObject.put with a null value removes the key, so
                // the body then has no nid.
                cdata.put("nid", nid)
            }?.takeIf { it.isNotEmpty() }?.let { jsonStr ->
                try {
                    val json = JSONObject(jsonStr)
                    result = AppPersonalDataInfo().apply {
                        // Only state, msg and client_data are copied; optInt gives 0 when state is
                        // missing.
                        state = json.optInt("state")
                        msg = json.optString("msg")
                        clientData = json.optJSONObject("client_data")
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(tag, e)
                }
                // Returns from the whole function inside let; when the text is not valid JSON,
                // result stays null.
                return result
            }
        }

        /**语法分析词性识别
         */
        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun translate3(queryText: String?, lexicalOnly: Boolean): AppTranslationInfo {
            //翻译
            val translateUrl = AppUrlHelper.buildUrlWithDtype("cms.", "translateGeneral.php?", WelderexAppEnvApi.getTs())
            // Translation runs in two steps: translateGeneral answers with a bean carrying a url,
            // and that url is then fetched for the actual text. The word analysis repeats the same
            // pattern against nlp.php. The returned state and msg always come from the translation
            // step.
            var translateResult: AppTranslationDescInfo? = null
            try {
                WelderexLogApi.debug(TAG, "jsonBeanRequest() T::class.java=${AppTranslationDescInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                // Without a cid the translation step ends in the request_error bean.
                val clientId = requestClientId()
                if (!clientId.isNullOrEmpty()) {
                    cdataJson.put("cid", clientId)
                    AppUrlHelper.putCommonParams(cdataJson)
                    // text is the only call-specific field and is put after the common params.
                    cdataJson.put("text", queryText)
                    val cdata = cdataJson.toString()
                    val serverData: AppTranslationDescInfo? = if (translateUrl.isNullOrEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(translateUrl)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$translateUrl")
                        null
                    } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the sampleco privacy policy. url=$translateUrl")
                        null
                    } else {
                        // The buffer is decoded with String(it), UTF-8 in Kotlin; null becomes an
                        // empty string and thus no data.
                        val sdata = requestWithTimeCalibration(translateUrl) { fullUrl ->
                            WelderexRequestClient.requestNetBuffer(fullUrl, cdata, true, true)?.let { String(it) } ?: ""
                        }
                        val parsed: AppTranslationDescInfo? = if (sdata.isNullOrEmpty()) {
                            null
                        } else {
                            try {
                                val parseResult = runCatching {
                                    WelderexAppJsonApi.moshi.adapter(AppTranslationDescInfo::class.java).nullSafe().fromJson(sdata)
                                }
                                parseResult.exceptionOrNull()?.let {
                                    WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${AppTranslationDescInfo::class.java}")
                                }
                                parseResult.getOrNull()
                            } catch (e: Exception) {
                                WelderexLogApi.eLog("${TAG}->requestServerData() url=$translateUrl sdata=$sdata")
                                WelderexLogApi.exception(TAG, e)
                                null
                            }
                        }
                        if (parsed != null) {
                            recordRequest(translateUrl)
                        }
                        parsed
                    }
                    if (serverData != null) {
                        // A -1 answer stores the server time and leaves translateResult null, so
                        // the request_error fallback is used.
                        if (serverData.state != -1) {
                            translateResult = serverData
                        } else {
                            //state为-1: 本地时间异常, 用服务器时间校准后按失败处理
                            WelderexAppEnvApi.servertime = serverData.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$translateUrl).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            val translateJsonBean: AppTranslationDescInfo = translateResult
                ?: AppTranslationDescInfo::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.request_error)
                }

            var targetText: String? = null
            // The second fetch uses the url from the bean with an empty body and no clock retry.
            // Data.Translated becomes targetText; Code is only logged.
            if (translateJsonBean.isSuccess && !translateJsonBean.url.isNullOrEmpty()) {
                try {
                    val translatedContentText = requestNetText(translateJsonBean.url!!, "", false, false)
                    if (translatedContentText != null) {
                        val translateJson = JSONObject(translatedContentText)
                        val errorCode = translateJson.optString("Code")
                        WelderexLogApi.nLog("translateInfo() trans url=${translateJsonBean.url} code=${errorCode}")
                        targetText = translateJson.optJSONObject("Data")?.optString("Translated")
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                }
            }

            //查询词性
            var splitInfoList: MutableList<AppTranslationInfo.SplitInfo>? = null
            // Word analysis runs only when lexicalOnly is false and the translation produced text;
            // otherwise splitlist stays null.
            if (!lexicalOnly && targetText.isNullOrEmpty().not()) {
                //分词组词性json数据
                val urlParsePart = AppUrlHelper.buildUrlWithDtype("cms.", "nlp.php?", WelderexAppEnvApi.getTs())
                var parseResult: AppTranslationDescInfo? = null
                try {
                    WelderexLogApi.debug(TAG, "jsonBeanRequest() T::class.java=${AppTranslationDescInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val clientId = requestClientId()
                    if (!clientId.isNullOrEmpty()) {
                        cdataJson.put("cid", clientId)
                        AppUrlHelper.putCommonParams(cdataJson)
                        // The translated text and the language reported by the translation step
                        // are what nlp.php analyses.
                        cdataJson.put("text", targetText)
                        cdataJson.put("lang", translateJsonBean.lang)
                        val cdata = cdataJson.toString()
                        val serverData: AppTranslationDescInfo? = if (urlParsePart.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(urlParsePart)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$urlParsePart")
                            null
                        } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the sampleco privacy policy. url=$urlParsePart")
                            null
                        } else {
                            val sdata = requestWithTimeCalibration(urlParsePart) { fullUrl ->
                                WelderexRequestClient.requestNetBuffer(fullUrl, cdata, true, true)?.let { String(it) } ?: ""
                            }
                            val parsed: AppTranslationDescInfo? = if (sdata.isNullOrEmpty()) {
                                null
                            } else {
                                try {
                                    val jsonResult = runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppTranslationDescInfo::class.java).nullSafe().fromJson(sdata)
                                    }
                                    jsonResult.exceptionOrNull()?.let {
                                        WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${AppTranslationDescInfo::class.java}")
                                    }
                                    jsonResult.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("${TAG}->requestServerData() url=$urlParsePart sdata=$sdata")
                                    WelderexLogApi.exception(TAG, e)
                                    null
                                }
                            }
                            if (parsed != null) {
                                recordRequest(urlParsePart)
                            }
                            parsed
                        }
                        if (serverData != null) {
                            if (serverData.state != -1) {
                                parseResult = serverData
                            } else {
                                //state为-1: 本地时间异常, 用服务器时间校准后按失败处理
                                WelderexAppEnvApi.servertime = serverData.servertime?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$urlParsePart).")
                            }
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                }
                val parseJsonBean: AppTranslationDescInfo = parseResult
                    ?: AppTranslationDescInfo::class.java.newInstance().apply {
                        state = -17
                        msg = AppBaseApplication.application.getString(R.string.request_error)
                    }

                // The analysis answer is again a url, fetched with an empty body; its Response
                // object holds BasicParticiples and CompoundParticiples.
                if (parseJsonBean.isSuccess && !parseJsonBean.url.isNullOrEmpty()) {
                    try {
                        WelderexLogApi.nLog("translateInfo() nlp url=${translateJsonBean.url}")
                        val contentText = requestNetText(parseJsonBean.url!!, "", false, false)
                        val contentJson = if (contentText.isNullOrEmpty()) null else JSONObject(contentText)
                        val responseObj = contentJson?.optJSONObject("Response")
                        val resultList: MutableList<AppTranslationInfo.SplitInfo> = ArrayList()
                        // 解析中途出错时保留已解析的部分
                        splitInfoList = resultList
                        val keyWordMap: MutableMap<String, String?> = HashMap()
                        // Each basic entry with a non-empty Word becomes a single word, and its
                        // part-of-speech name is remembered in keyWordMap for the compound check.
                        responseObj?.optJSONArray("BasicParticiples")?.apply {
                            for (i in 0 until this.length()) {
                                val itemObj = this.optJSONObject(i)
                                val part = PartOfSpeechHelper.getInstance().getPosName(itemObj?.optString("Pos"))
                                val word = itemObj?.optString("Word")
                                if (word.isNullOrEmpty().not()) {
                                    val splitInfo = AppTranslationInfo.SplitInfo().apply {
                                        keyWordMap.put(word!!, part)
                                        pos = part
                                        this.word = word
                                        phrases = false
                                    }
                                    resultList.add(splitInfo)
                                }
                            }
                        }
                        val array = responseObj?.optJSONArray("CompoundParticiples")
                        if (array != null) {
                            for (i in 0 until array.length()) {
                                val itemObj = array.optJSONObject(i)
                                if (itemObj != null) {
                                    val word = itemObj.optString("Word")
                                    val part = PartOfSpeechHelper.getInstance().getPosName(itemObj.optString("Pos"))
                                    if (word.isNullOrEmpty().not()) {
                                        // A compound is skipped when its word is a key in
                                        // keyWordMap and its part name is any value there, not
                                        // necessarily that word's. Example: with basics a:noun and
                                        // b:verb, a compound a:verb is skipped.
                                        if (keyWordMap.containsKey(word) && keyWordMap.containsValue(part)) {
                                            continue
                                        }
                                        val splitInfo = AppTranslationInfo.SplitInfo().apply {
                                            pos = part
                                            this.word = word
                                            phrases = true
                                        }
                                        resultList.add(splitInfo)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        WelderexLogApi.exception(TAG, e)
                    }
                }
            }
            // state and msg come from the translation bean even when the analysis failed;
            // targetText and splitlist are null when their steps did not run or failed.
            return AppTranslationInfo().apply {
                this.state = translateJsonBean.state
                this.msg = translateJsonBean.msg
                this.data =
                    AppTranslationInfo.TranslationData().apply {
                        this.targetText = targetText
                        this.source = translateJsonBean.lang
                        this.splitlist = splitInfoList
                    }
            }
        }

        /**
         * Executes a network request for text-to-speech audio synthesis.
         *
         * Workflow:
         * 1. Generates a filename hash from prompt + style for caching.
         * 2. Returns cached audio path immediately if file exists (Cache Hit).
         * 3. Constructs a request with user credentials and prompt data.
         * 4. If successful, parses the JSON to extract the audio URL.
         * 5. Downloads the audio data to the local cache directory.
         * 6. Returns [AppTtsInfo] containing the local audio path or error state.
         *
         * @param prompt The text content to be converted to speech.
         * @param style Optional value that is part of the cache key and sent with the request.
         * @return [AppTtsInfo] with the local file path of the generated audio.
         */
        fun getTtsAudio(prompt: String,  style: String?):AppTtsInfo {
            // The cache file name is the MD5 of the trimmed prompt plus style, with nothing
            // appended for a null style, so the same pair maps to the same file in cacheDir.
            val fileName = WelderexAppStringApi.getMD5String(prompt.trim() + (style ?: ""))!!
            val audioFile = File(AppBaseApplication.application.cacheDir, fileName)
            var audioPath = audioFile.absolutePath
            // Optimization: Check disk cache first to avoid unnecessary network overhead.
            if (WelderexAppFileApi.isFileExist(audioPath)) {
                val ttsInfo = AppTtsInfo()
                ttsInfo.state = 1
                ttsInfo.audioTtsPath = audioPath
                return ttsInfo
            }

            // style is put even when null, which with org.json removes the key from the body.
            val ppLf: (JSONObject) -> Unit = { cdataJson ->
                cdataJson.put("prompt", prompt)
                cdataJson.put("style", style)
            }
            val ppUrl = AppUrlHelper.buildUrlWithDtype("cms.","getazureAudiotoken.php?", WelderexAppEnvApi.getTs())
            val ttsInfo: AppTtsInfo = run {
                try {
                    WelderexLogApi.debug(
                        tag,
                        "jsonBeanRequest() T::class.java=${AppTtsInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        ppLf(cdataJson)
                        val cdata = cdataJson.toString()
                        val result: AppTtsInfo? = if (ppUrl.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(ppUrl)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$ppUrl")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = requestWithTimeCalibration(ppUrl) { requestUrl ->
                                WelderexRequestClient.requestNetString(requestUrl, cdata, true)
                            }
                            val parsed: AppTtsInfo? = if (sdata.isNullOrEmpty()) {
                                null
                            } else {
                                try {
                                    val parseResult = runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppTtsInfo::class.java).nullSafe().fromJson(sdata)
                                    }
                                    parseResult.exceptionOrNull()?.let { e ->
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            e,
                                            "fromJson() jsonStr=$sdata type=${AppTtsInfo::class.java}"
                                        )
                                    }
                                    parseResult.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("${tag}->requestServerData() url=$ppUrl sdata=$sdata")
                                    WelderexLogApi.exception(tag, e)
                                    null
                                }
                            }
                            if (parsed != null) {
                                recordRequest(ppUrl)
                            }
                            parsed
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$ppUrl")
                            null
                        }
                        if (result != null) {
                            // A -1 answer stores the server time and falls to the -17 bean, so no
                            // download is tried.
                            if (result.state != -1) {
                                return@run result
                            }
                            // State -1: local clock is off, calibrate with the server time
                            WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$ppUrl).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(tag, e)
                }
                val failedInfo = AppTtsInfo::class.java.newInstance()
                failedInfo.state = -17
                failedInfo.msg = AppBaseApplication.application.getString(R.string.request_failed)
                failedInfo
            }
            if (ttsInfo.isSuccess) {
                // The download happens only for a successful bean whose audioconfig carries a url.
                val saveTo = ttsInfo.audioconfig?.url
                if (!saveTo.isNullOrEmpty()) {
                    // Server-supplied headers are copied into an OkHttp Headers object, a null
                    // value as an empty string.
                    val headersBuilder = Headers.Builder()
                    ttsInfo.audioconfig!!.header?.forEach { (name:String, value:String?) ->
                        headersBuilder.add(name, value ?: "")
                    }
                    val headers = headersBuilder.build()
                    // requestBuffer applies the privacy gate and posts data from audioconfig, or
                    // an empty string, with outMd5 false and gzip true.
                    val data = requestBuffer(
                        ttsInfo.audioconfig!!.url!!,
                        ttsInfo.audioconfig!!.data ?: "",
                        false,
                        true,
                        headers,
                    )
                    if(data!=null) {
                        // The path returned by saveFile replaces the cache path only when data
                        // arrived.
                        audioPath = WelderexAppFileApi.saveFile(audioPath, data)
                    }
                    WelderexLogApi.error(tag, "ttsData=${data?.size} audioPath=${audioPath}")
                }
            }
            // The path is set on the bean in every outcome; it is the cache path when nothing was
            // saved.
            ttsInfo!!.audioTtsPath = audioPath
            return ttsInfo!!
        }

        /**
         * Fetches WebSocket server configuration (WSS URL).
         *
         * Process:
         * 1. Constructs the configuration request URL.
         * 2. Fetches the response and decodes it into [WebSocketWssInfo].
         * 3. **Updates [WelderexAppEnvApi.setWebSocketUri]** with the returned channel when it is not empty.
         *
         * @param matchKey The key sent with the request.
         * @param cdata Additional parameters for the request body.
         * @return A [WebSocketWssInfo] object containing the fetched configuration, or null on error.
         */
        fun getWebSocketWss(matchKey:String?,cdata: HashMap<String, String>?):WebSocketWssInfo?{
            return try {
                // matchKey is put before the cdata entries, so an entry named matchKey replaces
                // it; a null matchKey removes the key.
                val ppLf: (JSONObject) -> Unit = { cdataJson ->
                    cdataJson.put("matchKey", matchKey)
                    cdata?.forEach { (key, value) ->
                        cdataJson.put(key, value)
                    }
                }
                val ppUrl = AppUrlHelper.buildUrlWithDtype("hduc.", "get_need_url.php?", WelderexAppEnvApi.getTs())
                val wssInfo: WebSocketWssInfo = run {
                    try {
                        WelderexLogApi.debug(
                            tag,
                            "jsonBeanRequest() T::class.java=${WebSocketWssInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                        )
                        val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                        val cdataJson = JSONObject()
                        if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                        val cid = requestClientId()
                        if (!cid.isNullOrEmpty()) {
                            cdataJson.put("cid", cid)
                            AppUrlHelper.putCommonParams(cdataJson)
                            ppLf(cdataJson)
                            val requestData = cdataJson.toString()
                            val result: WebSocketWssInfo? = if (ppUrl.isNullOrEmpty()) {
                                null
                            } else if (!onApiCallLimitedCheck(ppUrl)) {
                                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$ppUrl")
                                null
                            } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                                val sdata = requestWithTimeCalibration(ppUrl) { requestUrl ->
                                    WelderexRequestClient.requestNetString(requestUrl, requestData, true)
                                }
                                val parsed: WebSocketWssInfo? = if (sdata.isNullOrEmpty()) {
                                    null
                                } else {
                                    try {
                                        val parseResult = runCatching {
                                            WelderexAppJsonApi.moshi.adapter(WebSocketWssInfo::class.java).nullSafe().fromJson(sdata)
                                        }
                                        parseResult.exceptionOrNull()?.let { e ->
                                            WelderexLogApi.exception(
                                                "WelderexAppJsonApi",
                                                e,
                                                "fromJson() jsonStr=$sdata type=${WebSocketWssInfo::class.java}"
                                            )
                                        }
                                        parseResult.getOrNull()
                                    } catch (e: Exception) {
                                        WelderexLogApi.eLog("${tag}->requestServerData() url=$ppUrl sdata=$sdata")
                                        WelderexLogApi.exception(tag, e)
                                        null
                                    }
                                }
                                if (parsed != null) {
                                    recordRequest(ppUrl)
                                }
                                parsed
                            } else {
                                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$ppUrl")
                                null
                            }
                            if (result != null) {
                                if (result.state != -1) {
                                    return@run result
                                }
                                // State -1: local clock is off, calibrate with the server time
                                WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$ppUrl).")
                            }
                        }
                    } catch (e: Exception) {
                        WelderexLogApi.exception(tag, e)
                    }
                    val failedInfo = WebSocketWssInfo::class.java.newInstance()
                    failedInfo.state = -17
                    failedInfo.msg = AppBaseApplication.application.getString(R.string.request_failed)
                    failedInfo
                }
                // Only a non-empty chan updates the stored WebSocket uri; a failure bean leaves
                // the previous uri in place.
                if(!wssInfo.chan.isNullOrEmpty()){
                    //save wss url
                    WelderexAppEnvApi.setWebSocketUri(wssInfo.chan)
                }
                wssInfo
            }catch (e:Exception){
                WelderexLogApi.exception(tag, e)
                null
            }
        }

    private const val REQUEST = "request"
    private val b: Lazy<String> = lazy { AppRequestApi::class.java.simpleName }
    private val requestCacheItems = ConcurrentHashMap<String, RequestCacheItem>()

    /** Requests the app update info and stores the server-side switches it carries. */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun requestAppUpdate() {
      // The empty builder adds no fields, so the body is the standard credentials, cid and common
      // params.
      val paramsBuilder: ((JSONObject) -> Unit)? = { }
      val url =
          AppUrlHelper.buildUrlWithDtype("datacenter.", "update.php?", WelderexAppEnvApi.getTs())
      // Falls back to an error bean when the request fails or the server time is off
      val bean: AppUpdateBean = run request@{
        // Inside the labelled run, return@request hands back a server bean; any other path ends in
        // the -17 bean at the bottom.
        try {
          WelderexLogApi.debug(
              tag,
              "jsonBeanRequest() T::class.java=" + (AppUpdateBean::class.java).toString() + " must be child of [${AppBaseRequestBean::class.java.name}]"
          )
          var jsonObject: JSONObject
          val loginUserInfo = WelderexAppAccountApi.loginUserInfo
          jsonObject = JSONObject()
          if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && "0" != loginUserInfo.uid) {
            jsonObject.put("uid", loginUserInfo.uid)
            jsonObject.put("auth", loginUserInfo.auth)
            jsonObject.put("mob", loginUserInfo.mobile)
          }
          val clientId = requestClientId()
          if (!clientId.isNullOrEmpty()) {
            jsonObject.put("cid", clientId)
            AppUrlHelper.putCommonParams(jsonObject)
            paramsBuilder?.invoke(jsonObject)
            var requestBodyJson: String
            requestBodyJson = jsonObject.toString()
            val responseBean = if (url.isNullOrEmpty()) {
              null
            } else {
              if (!onApiCallLimitedCheck(url)) {
                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                null
              } else {
                if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                  // AppUpdateBean is neither ByteArray nor String, so the text path through
                  // requestNetString and Moshi is taken.
                  val requestData = if ((AppUpdateBean::class.java) == ByteArray::class.java) {
                    WelderexRequestClient.requestNetBuffer(url, requestBodyJson, true, true) as? AppUpdateBean
                  } else {
                    // txt->javabean
                    val jsonStr = requestWithTimeCalibration(url) { requestUrl ->
                      WelderexRequestClient.requestNetString(requestUrl, requestBodyJson, true)
                    }
                    if (jsonStr.isNullOrEmpty()) {
                      null
                    } else {
                      if ((AppUpdateBean::class.java) == String::class.java) {
                        jsonStr as? AppUpdateBean
                      } else {
                        try {
                          if (jsonStr.isNullOrEmpty()) {
                            null
                          } else {
                            val parseResult = runCatching {
                              WelderexAppJsonApi.moshi.adapter(AppUpdateBean::class.java).nullSafe()
                                  .fromJson(jsonStr)
                            }
                            parseResult.exceptionOrNull()?.let {
                              WelderexLogApi.exception(
                                  "WelderexAppJsonApi",
                                  it,
                                  "fromJson() jsonStr=$jsonStr type=${AppUpdateBean::class.java}"
                              )
                            }
                            parseResult.getOrNull()
                          }
                        } catch (th: Exception) {
                          WelderexLogApi.eLog("$tag->requestServerData() url=$url cdata=$requestBodyJson sdata=$jsonStr")
                          WelderexLogApi.exception(tag, th)
                          null
                        }
                      }
                    }
                  }

                  if (requestData != null) {
                    recordRequest(url)
                  }
                  requestData
                } else {
                  WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                  null
                }
              }
            }
            if (responseBean is AppBaseRequestBean) {
              // Any state but -1 is kept as the result, error states included; only state 1
              // updates the stored switches below.
              if (responseBean.state != -1) {
                return@request responseBean
              }
              WelderexAppEnvApi.servertime = responseBean.servertime?.toLongOrNull() ?: 0L
              WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
            }
          }
        } catch (th: Exception) {
          WelderexLogApi.exception(tag, th)
        }

        val errorObj = AppUpdateBean::class.java.newInstance()
        errorObj.state = -17
        errorObj.msg = AppBaseApplication.application
            .getString(R.string.request_failed)
        errorObj
      }

      // All switches are collected in one ContentValues and written with a single putAll; a
      // missing app object gives false, 0, true or empty defaults per key.
      if (bean.state == 1) {
        val values = ContentValues()
        val app = bean.app
        values.put("0027", app != null && app.jycs)
        values.put("00679", bean.app?.huaweipay == true)
        values.put("0016", bean.app?.mailreg == true)
        values.put("0017", bean.app?.flash_disabled_ts ?: 0L)
        WelderexLogApi.nLog(
            "checkAccountSupport flash_disabled_ts=" + (bean.app?.flash_disabled_ts ?: 0L) +
                " servertime=" + WelderexAppEnvApi.servertime
        )
        // 0018 is only ever cleared here, when flash_disabled_ts in seconds is earlier than
        // servertime in seconds. Example: 100 against a servertime of 200000 ms, i.e. 200 s,
        // clears it; 300 leaves the stored value alone.
        if ((bean.app?.flash_disabled_ts ?: 0L) < WelderexAppEnvApi.servertime / 1000) {
          values.put("0018", false)
        }
        // log_mask is a comma-separated list of level names; without it the log switches are left
        // untouched.
        val logMask = bean.app?.log_mask?.split(",")
        if (logMask != null) {
          // Only the log levels listed by the server stay enabled
          if (logMask.isNotEmpty()) {
            values.put("00330", false)
            values.put("00331", false)
            values.put("00332", false)
            values.put("00333", false)
            values.put("00334", false)
            values.put("00335", false)
          }
          for (level in logMask) {
            when (level) {
              "NOTICE" -> values.put("00332", true)
              "INFO" -> values.put("00331", true)
              "USER" -> values.put("00333", true)
              "DEBUG" -> values.put("00330", true)
              "ERROR" -> values.put("00334", true)
              "FATAL" -> values.put("00335", true)
            }
          }
          // enableDebug receives the stored debug flag plus the six level switches in the order
          // DEBUG, INFO, NOTICE, USER, ERROR, FATAL, read back from values.
          val debugEnabled by PreferenceDelegate("0050", false)
          WelderexLogApi.enableDebug(
              debugEnabled,
              values.getAsBoolean("00330"),
              values.getAsBoolean("00331"),
              values.getAsBoolean("00332"),
              values.getAsBoolean("00333"),
              values.getAsBoolean("00334"),
              values.getAsBoolean("00335")
          )
        }
        values.put("006770", bean.app?.mall ?: true)
        values.put("006771", bean.app?.mallkefu ?: "")
        values.put("006772", bean.app?.mallclosecontent ?: "")
        values.put("006780", bean.app?.corpId ?: "")
        values.put("006781", bean.app?.wxUrl ?: "")
        // One batched write for all the ContentValues keys; the four StringPreferenceKey writes
        // that follow go to space 0 one by one.
        PreferenceDelegate.putAll(values)
        StringPreferenceKey.put(0, "1106", bean.app?.emulatorSupported ?: true)
        // The emulator identifier is stored as Gson JSON, or as an empty string when absent.
        StringPreferenceKey.put(0, "1107", bean.app?.emulatorIdentifier?.let { AppServices.instance().gson.toJson(it) } ?: "")
        StringPreferenceKey.put(0, "1108", bean.app?.injectionEnforced ?: false)
        StringPreferenceKey.put(0, "1109", bean.app?.debuggableEnforced ?: false)
      }
    }

    /**
     * Sends the strokes to hcr.php and returns the decoded bean. As in the other typed requests, a
     * -1 state recalibrates the clock, and every failure yields a new AppHcrRequestData with state
     * -17.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun requestHcrData(strokes: String): AppHcrRequestData {
      // The only call-specific field, added after the common params.
      val lambda: (body: JSONObject) -> Unit = { body ->
        body.put("strokes", strokes)
      }
      val url = AppUrlHelper.buildUrlWithDtype("cms.", "hcr.php?", WelderexAppEnvApi.getTs())
      try {
        WelderexLogApi.debug(
            tag,
            "jsonBeanRequest() T::class.java=" + (AppHcrRequestData::class.java).toString() + " must be child of [${AppBaseRequestBean::class.java.name}]"
        )
        val loginUserInfo = WelderexAppAccountApi.loginUserInfo
        val jsonObject = JSONObject()
        if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && "0" != loginUserInfo.uid) {
          jsonObject.put("uid", loginUserInfo.uid)
          jsonObject.put("auth", loginUserInfo.auth)
          jsonObject.put("mob", loginUserInfo.mobile)
        }
        val clientId = requestClientId()
        if (!clientId.isNullOrEmpty()) {
          jsonObject.put("cid", clientId)
          AppUrlHelper.putCommonParams(jsonObject)
          lambda(jsonObject)
          val requestBodyJson = jsonObject.toString()
          val responseBean = if (url.isNullOrEmpty()) {
            null
          } else {
            if (!onApiCallLimitedCheck(url)) {
              WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
              null
            } else {
              if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                val requestData = if ((AppHcrRequestData::class.java) == ByteArray::class.java) {
                  WelderexRequestClient.requestNetBuffer(url, requestBodyJson, true, true) as? AppHcrRequestData
                } else {
                  // txt->javabean
                  val jsonStr = requestWithTimeCalibration(url) { requestUrl ->
                    WelderexRequestClient.requestNetString(requestUrl, requestBodyJson, true)
                  }
                  if (jsonStr.isNullOrEmpty()) {
                    null
                  } else {
                    if ((AppHcrRequestData::class.java) == String::class.java) {
                      jsonStr as? AppHcrRequestData
                    } else {
                      try {
                        if (jsonStr.isNullOrEmpty()) {
                          null
                        } else {
                          val parseResult = runCatching {
                            WelderexAppJsonApi.moshi.adapter(AppHcrRequestData::class.java).nullSafe()
                                .fromJson(jsonStr)
                          }
                          parseResult.exceptionOrNull()?.let {
                            WelderexLogApi.exception(
                                "WelderexAppJsonApi",
                                it,
                                "fromJson() jsonStr=$jsonStr type=${AppHcrRequestData::class.java}"
                            )
                          }
                          parseResult.getOrNull()
                        }
                      } catch (th: Exception) {
                        WelderexLogApi.eLog("$tag->requestServerData() url=$url cdata=$requestBodyJson sdata=$jsonStr")
                        WelderexLogApi.exception(tag, th)
                        null
                      }
                    }
                  }
                }
                if (requestData != null) {
                  recordRequest(url)
                }
                requestData
              } else {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                null
              }
            }
          }
          // Return happens inside the try for any state other than -1.
          if (responseBean is AppBaseRequestBean) {
            if (responseBean.state != -1) {
              return responseBean
            }
            WelderexAppEnvApi.servertime = responseBean.servertime?.toLongOrNull() ?: 0L
            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
          }
        }
      } catch (th: Exception) {
        WelderexLogApi.exception(tag, th)
      }

      val errorObj = AppHcrRequestData::class.java.newInstance()
      errorObj.state = -17
      errorObj.msg = AppBaseApplication.application
          .getString(R.string.request_failed)
      return errorObj
    }

        private const val MODULE_NAME = "request"

        /**
         * Log tag used by sendLabelData, getAliyunToken, uploadClientAttribution, appDataSync,
         * sendFeedback and requestString.
         */
        val logTag: String by lazy { AppRequestApi::class.java.simpleName }

        // Running stream requests, keyed by request
        private val streamRequests = ConcurrentHashMap<String, Call>()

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
            // lateinit because each branch assigns it separately. Both use the caller's
            // fillerJsonCb when given, otherwise a filler that puts only prompt, so a custom
            // filler must add prompt itself if it is wanted.
            lateinit var filler: (JSONObject) -> Unit
            if (isUseStreamRequest) {
                filler = fillerJsonCb ?: { json -> json.put("prompt", prompt) }
                var streamRequest: Call? = null
                // tryCancel gets a closure over the streamRequest variable, read when the closure
                // runs: invoked before openWebSocket returns, it finds null and cancels nothing;
                // afterwards it cancels the live Call.
                tryCancel?.invoke { streamRequest?.cancel() }
                // openWebSocket builds the agentify. url and starts the streaming request; each
                // chunk goes to AiStreamResponseHandler.
                streamRequest = openWebSocket("agentify.", agent.api, filler, { bytes ->
                    try {
                        // Each stream chunk is decoded by AiStreamResponseHandler, which reports
                        // the done flag and the thinking text. An exception thrown by onMessage is
                        // passed to onError and does not escape into the stream callback.
                        AiStreamResponseHandler(onError, onMessage).invoke(bytes)
                    } catch (e: Exception) {
                        onError.invoke(e)
                    }
                }, onError)
            } else {
                filler = fillerJsonCb ?: { json -> json.put("prompt", prompt) }
                // Non-streaming: the whole JSON text goes to onMessage once, with true and no
                // second string, but only when state is 1.
                val jsonStr = requestStringByDomain("agentify.", agent.api, filler)
                val jsonObj = jsonStr?.let { JsonUtils.toJsonObject(it) }
                if (jsonObj?.optInt("state") == 1) {
                    onMessage.invoke(true, jsonStr, null)
                } else {
                    // A null answer, unparsable text or any state other than 1 reaches onError as
                    // an IllegalStateException carrying msg, or an empty message.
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
            // Only picks the workflow constant for the flag and forwards to requestAgent with the
            // default filler and no cancel hook.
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
            // RegTimeParams is built from labelData and applied after the common params.
            val filler: (JSONObject) -> Unit = RegTimeParams(labelData)
            val url = AppUrlHelper.buildUrlWithDtype("log.", "applog.php?", WelderexAppEnvApi.getTs())
            val nd: AppBaseRequestBean = run request@{
                try {
                    WelderexLogApi.debug(logTag, "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        filler.invoke(cdataJson)
                        val cdata = cdataJson.toString()
                        val bean: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = requestWithTimeCalibration(url) { requestUrl ->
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
                                recordRequest(url)
                            }
                            data
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        if (bean != null) {
                            if (bean.state != -1) {
                                // Any state other than -1 leaves the run block with the server
                                // bean.
                                return@request bean
                            }
                            WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(logTag, e)
                }
                AppBaseRequestBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.request_failed)
                }
            }
            // Only state 1 counts as success; refusals, errors and the -1 case all give false.
            return nd.state == 1
        }

        fun getAliyunToken(isDeviceLog: Boolean): String? {
            // Both values live in preferences through delegated properties; reading them loads
            // from PreferenceDelegate, and assigning them below writes back.
            var aliyunAccessToken: String by PreferenceDelegate("00371", "")
            var aliyunAccessTokenExpireTime: Long by PreferenceDelegate("0038", 0L)
            WelderexLogApi.nLog("getAliyunToken() aliyunAccessToken=${if (aliyunAccessToken.isEmpty()) "" else "***"} aliyunAccessTokenExpireTime=$aliyunAccessTokenExpireTime servertime=${WelderexAppEnvApi.servertime / 1000}")
            // The cached token is reused while its expiry, in seconds, is at or after servertime
            // in seconds. Example: expiry 1000 with servertime 999999 ms, i.e. 999 s, reuses it;
            // servertime 1001000 ms requests a new one.
            if (aliyunAccessToken.isNotEmpty() && aliyunAccessTokenExpireTime >= WelderexAppEnvApi.servertime / 1000) {
                return aliyunAccessToken
            }
            // isDeviceLog chooses the devices. host instead of cms. for the nls.php request.
            val server = if (isDeviceLog) "devices." else "cms."
            val filler: ((JSONObject) -> Unit)? = { }
            val url = AppUrlHelper.buildUrlWithDtype(server, "nls.php?", WelderexAppEnvApi.getTs())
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
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        filler?.invoke(cdataJson)
                        val cdata = cdataJson.toString()
                        val bean: AliyunAccessTokenRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = requestWithTimeCalibration(url) { requestUrl ->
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
                                recordRequest(url)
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
                            WelderexAppEnvApi.servertime = bean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(logTag, e)
                }
                AliyunAccessTokenRequestBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.request_failed)
                }
            }
            // Only a state-1 answer with a token id replaces the cache; its expireTime is stored
            // as given and compared in seconds on the next call.
            if (nd.state == 1 && !nd.token?.id.isNullOrEmpty()) {
                aliyunAccessToken = nd.token!!.id!!
                aliyunAccessTokenExpireTime = nd.token!!.expireTime
                return aliyunAccessToken
            }
            // null on any failure; the expired cached value stays in preferences.
            return null
        }

        /**
         * 广告id上报
         * @param trackId 广告参数
         * @return  服务端返回state为1时为true
         */
        @JvmStatic
        fun uploadClientAttribution(trackId: String): Boolean {
            // An empty trackId is rejected before any network or cid work.
            if (trackId.isEmpty()) {
                WelderexLogApi.nLog("uploadClientAttribution() failed trackId=$trackId")
                return false
            }
            val trackIdParams = TrackIdParams(trackId)

            val url = AppUrlHelper.buildUrlWithDtype(
                "uc.",
                "clientaddidfa.php?",
                WelderexAppEnvApi.getTs(),
            )
            val bean: AppBaseRequestBean = run request@{
                try {
                    WelderexLogApi.debug(
                        logTag,
                        "jsonBeanRequest() T::class.java=" + AppBaseRequestBean::class.java +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdata = JSONObject()
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdata.put("uid", loginUserInfo.uid)
                        cdata.put("auth", loginUserInfo.auth)
                        cdata.put("mob", loginUserInfo.mobile)
                    }
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdata.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdata)
                        trackIdParams.invoke(cdata)
                        val cdataJson = cdata.toString()
                        val result: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            // ServerDataRequest wraps the body and its flag as the request
                            // function for requestWithTimeCalibration.
                            val sdata = requestWithTimeCalibration(url, ServerDataRequest(cdataJson, true))
                            val parsed = if (!sdata.isNullOrEmpty()) {
                                try {
                                    runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe()
                                            .fromJson(sdata)
                                    }.onFailure {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                        )
                                    }.getOrNull()
                                } catch (ex: Exception) {
                                    WelderexLogApi.eLog("$logTag->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(logTag, ex)
                                    null
                                }
                            } else {
                                null
                            }
                            if (parsed != null) {
                                recordRequest(url)
                            }
                            parsed
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        if (result != null) {
                            if (result.state != -1) {
                                return@request result
                            }
                            // 本地时间异常时按服务器时间校准
                            WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (ex: Exception) {
                    WelderexLogApi.exception(logTag, ex)
                }
                AppBaseRequestBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.request_failed)
                }
            }
            // True only for state 1.
            return bean.state == 1
        }

        /**
         * 同步用户学习数据
         */
        @JvmStatic
        fun appDataSync() {
            // Sync requires a logged-in account; otherwise the method returns at once.
            if (!WelderexAppAccountApi.isLogin()) {
                WelderexLogApi.info(logTag, "appDataSync() failed isLogin=false")
                return
            }

            // 获取登录用户信息
            val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
            // When either sync mode is on, the uid of the user info read above is used and
            // compared with the current login uid, so a logout or account switch during the call
            // stops the sync.
            val currentUserId = if (
                LearningRecordSync.isEnabled() ||
                WelderexAppSyncTimeApi.safetyEnabled
            ) {
                loginUserInfo?.uid ?: ""
            } else {
                WelderexAppAccountApi.getCurrentLoginUserUid()
            }
            // 检查是否可以同步数据（如果用户退出时或切换则不更新数据）
            if (
                (LearningRecordSync.isEnabled() ||
                    WelderexAppSyncTimeApi.safetyEnabled) &&
                (currentUserId.isEmpty() || currentUserId != WelderexAppAccountApi.getCurrentLoginUserUid())
            ) {
                // Abort when a sync mode is on and the uid is empty or no longer the current one.
                return
            }

            // 学习中上传
            var uploadingRemoteSync: LearningRecordSync.SyncBatch? = null
            var uploadingStudySync: SyncMerger.Batch? = null

            // The param filler hands back, through these references, the batches it put into the
            // upload. They stay null when nothing was uploaded.
            val studySyncRef = Ref.ObjectRef<SyncMerger.Batch?>()
            // LearningSyncParamFiller puts local batches into the body and reports them through
            // these refs; after the request they tell which batches the answer must confirm.
            val remoteSyncRef = Ref.ObjectRef<LearningRecordSync.SyncBatch?>()
            val jsonStr = requestStringByDomain(
                "datacenter.", "user.php?",
                LearningSyncParamFiller(
                    currentUserId,
                    loginUserInfo,
                    studySyncRef,
                    remoteSyncRef,
                )
            )
            // Read after requestStringByDomain ran the filler; null means that kind of batch was
            // not uploaded.
            uploadingStudySync = studySyncRef.element
            uploadingRemoteSync = remoteSyncRef.element
            // A failed or -1 request ends the sync here without touching local data.
            if (jsonStr.isNullOrEmpty()) {
                return
            }
            var sdata: JSONObject? = null
            try {
                val jsonObject = JSONObject(jsonStr)
                // With a sync mode on, a state other than 1 or a user change while waiting ends
                // the sync. Without them, a missing sdata makes getJSONObject throw, which the
                // catch turns into a null sdata and an early return.
                if (
                    (LearningRecordSync.isEnabled() ||
                        WelderexAppSyncTimeApi.safetyEnabled) &&
                    (
                        jsonObject.optInt("state") != 1 ||
                            WelderexAppAccountApi.getCurrentLoginUserUid() != currentUserId
                        )
                ) {
                    return
                }
                sdata = jsonObject.getJSONObject("sdata")
            } catch (ex: Exception) {
                WelderexLogApi.exception(logTag, ex)
            }
            if (sdata == null) {
                return
            }

            // Safety mode checks that the server accepted each uploaded batch; features whose
            // batch was not confirmed go to safetyFailedKeys.
            if (WelderexAppSyncTimeApi.safetyEnabled) {
                val safetyFailedKeys = linkedSetOf<String>()

                uploadingRemoteSync?.let { batch ->
                    val remoteData = sdata.optJSONObject(batch.tag) ?: JSONObject()
                    if (!LearningRecordSync.isUploadConfirmed(batch, remoteData)) {
                        safetyFailedKeys.add(batch.tag)
                    }
                }
                uploadingStudySync?.let { batch ->
                    val remoteData = sdata.optJSONObject(batch.tag) ?: JSONObject()
                    if (!SyncMerger.canMerge(batch, remoteData)) {
                        safetyFailedKeys.add(batch.tag)
                    }
                }

                // For each failed feature the raw remote data is preserved first, then a second
                // user.php request asks for those features. Remote keys are merged over sdata's,
                // so the remote value wins for a key present in both. Any failure, including a
                // user switch caught by check, is logged and sdata keeps its first-answer content.
                if (safetyFailedKeys.isNotEmpty()) {
                    runCatching {
                        safetyFailedKeys.forEach { feature ->
                            val remoteData = sdata.optJSONObject(feature) ?: JSONObject()
                            SyncMerger.preserveRaw(
                                currentUserId,
                                feature,
                                remoteData.toString(),
                            )
                        }

                        // check throws IllegalStateException when the user changed, which
                        // runCatching catches, so no second request is made for another account.
                        check(WelderexAppAccountApi.getCurrentLoginUserUid() == currentUserId)
                        val mixParams  = MixSyncParamFiller(currentUserId, loginUserInfo, safetyFailedKeys)
                        val remoteJsonStr = requestStringByDomain(
                            "datacenter.", "user.php?",
                            mixParams,
                        ) ?: error("Required value was null.")
                        val remoteJson = JSONObject(remoteJsonStr)
                        check(
                            remoteJson.optInt("state") == 1 &&
                                WelderexAppAccountApi.getCurrentLoginUserUid() == currentUserId
                        )
                        val remoteData = remoteJson.optJSONObject("sdata") ?: JSONObject()

                        safetyFailedKeys.forEach { feature ->
                            val remoteFeatureData = remoteData.optJSONObject(feature) ?: return@forEach
                            val mergedFeatureData = sdata.optJSONObject(feature) ?: JSONObject()
                            val keys = remoteFeatureData.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                mergedFeatureData.put(key, remoteFeatureData.get(key))
                            }
                            sdata.put(feature, mergedFeatureData)
                        }
                    }.onFailure { ex ->
                        WelderexLogApi.exception(logTag, ex)
                    }

                }
            }

            // On wear devices the duration feature name gets a suffix of _ and the device type, so
            // each device kind syncs its own duration.
            val durationFeature = SyncKeys.featureKey("learningduration" + (
                if (WelderexAppUiApi.isWearDevice) {
                    "_" + WelderexAppUiApi.deviceType
                } else {
                    ""
                }
            ))
            // 学习时长
            val duration = sdata.optJSONObject(durationFeature) ?: JSONObject()
            val studySync = uploadingStudySync
            // With safety mode and an uploaded study batch, the remote duration is merged into
            // that batch, but only if the answer has the feature; otherwise the plain handler
            // processes it, an empty object when absent.
            if (WelderexAppSyncTimeApi.safetyEnabled && studySync != null) {
                if (sdata.has(durationFeature)) {
                    runCatching {
                        SyncMerger.mergeRemote(studySync, duration)
                    }.onFailure {
                        WelderexLogApi.exception(logTag, it)
                    }
                }
            } else {
                SyncKeys.handleSyncData(duration, durationFeature)
            }

            // The atype id 9201 syncs a different feature through the learning api; every other
            // atype id syncs training.
            if ("9201" == WelderexAppEnvApi.atypeId.toString()) {
                val cbsKey = SyncKeys.featureKey("cbs_wrongset")
                val cbsWrongSet = sdata.optJSONObject(cbsKey) ?: JSONObject()
                WelderexAppLearningApi.handlerLearningDataSyncData(cbsWrongSet, cbsKey)
            } else {
                val trainKey = SyncKeys.featureKey("training")
                val trainingData = sdata.optJSONObject(trainKey) ?: JSONObject()
                val remoteSync = uploadingRemoteSync
                // When a remote training batch was uploaded, the training feature must be present
                // or the sync ends; its data is imported against that batch. Otherwise the
                // learning api handles it as local data.
                if (
                    (LearningRecordSync.isEnabled() || WelderexAppSyncTimeApi.safetyEnabled) &&
                    remoteSync != null
                ) {
                    if (!sdata.has(trainKey)) {
                        return
                    }

                    // 导入远端数据
                    runCatching {
                        LearningRecordSync.importBatch(remoteSync, trainingData)
                    }.onFailure { ex ->
                        WelderexLogApi.exception(logTag, ex)
                    }
                } else {
                    // 导入本地数据
                    WelderexAppLearningApi.handlerLearningDataSyncData(trainingData, trainKey)
                }
            }
        }


        /**
         * 上传文件
         *
         * @param isImageType       文件类型，当值为ture 为图片，为false 为音频
         * @param fileBuffer        需要上传的文件
         * @return                  服务器响应的J SON 进行解析后的 UploadBean 对象
         */
        fun uploadFile(isImageType: Boolean, fileBuffer: ByteArray, dtype: String, businessCode: Int): UploadRequestBean {
            // Images and audio go to different apis on the uc. host.
            val urlApi = if (isImageType) "uploadimg.php?" else "uploadaudio.php?"
            // UploadFileParams receives the type, business code, file buffer and dtype and is
            // applied after the common params, so its dtype replaces the common one.
            val tempJsonParams = UploadFileParams(isImageType, businessCode, fileBuffer, dtype)
            val url = AppUrlHelper.buildUrlWithDtype("uc.", urlApi, WelderexAppEnvApi.getTs())
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=" +
                        UploadRequestBean::class.java.toString() + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val appAccountInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                val tempJSONObj = JSONObject()
                if (appAccountInfo != null) {
                    if (!appAccountInfo.uid.isNullOrEmpty() && appAccountInfo.uid != "0") {
                        tempJSONObj.put("uid", appAccountInfo.uid)
                        tempJSONObj.put("auth", appAccountInfo.auth)
                        tempJSONObj.put("mob", appAccountInfo.mobile)
                    }
                }

                val clientId = requestClientId()
                if (!clientId.isNullOrEmpty()) {
                    tempJSONObj.put("cid", clientId)
                    AppUrlHelper.putCommonParams(tempJSONObj)
                    tempJsonParams.invoke(tempJSONObj)
                    // The privacy gate is checked before the url; this upload path has no
                    // call-limit check and no recordRequest.
                    val agreeWelderexProtocol = WelderexAppEnvApi.isAgreeWelderexProtocol()
                    val result: UploadRequestBean? = if (!agreeWelderexProtocol) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=${url}")
                        null
                    } else if (url != null) {
                        val content = tempJSONObj.toString()
                        // Info log of the body with auth replaced by ***; the unmasked content is
                        // what gets sent.
                        WelderexLogApi.info(tag, "content：[" + JSONObject(content).apply { if (has("auth")) put("auth", "***") } + "]")
                        //请求体：内容长度 + JSON 内容 + 文件数据
                        val bodyBytes = content.toByteArray(Charsets.UTF_8)
                        val beginBytes = intToBytes(bodyBytes.size)
                        val requestBytes = ArrayUtils.addAll(ArrayUtils.addAll(beginBytes, *bodyBytes), *fileBuffer)
                        // UploadDataRequest wraps the bytes, so a clock-mismatch retry posts the
                        // same body.
                        val dataJsonStr = requestWithTimeCalibration(url, UploadDataRequest(requestBytes))
                        if (!dataJsonStr.isNullOrEmpty()) {
                            runCatching {
                                WelderexAppJsonApi.moshi.adapter(UploadRequestBean::class.java).nullSafe().fromJson(dataJsonStr)
                            }.onFailure {
                                WelderexLogApi.exception(
                                    "WelderexAppJsonApi", it,
                                    "fromJson() jsonStr=" + dataJsonStr + " type=" + UploadRequestBean::class.java
                                )
                            }.getOrNull()
                        } else {
                            null
                        }
                    } else {
                        null
                    }

                    if (result is AppBaseRequestBean) {
                        if (result.state != -1) {
                            return result
                        }
                        // servertime is parsed from the string; a missing or non-numeric value
                        // gives 0.
                        WelderexAppEnvApi.servertime = (result.servertime?:"0").toLongOrNull()?:0
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            val tempJsonBeanData = UploadRequestBean::class.java.newInstance()
            val requestBean = tempJsonBeanData as AppBaseRequestBean
            requestBean.state = -17
            requestBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            return tempJsonBeanData
        }

        fun reportList(siteList:List<String>?):Boolean{
            // A null or empty list returns false before anything is built.
            if(siteList == null || siteList.isEmpty()){
                return false
            }
            val arrayValue = JSONArray()
            for (site in siteList) {
                arrayValue.put(site)
            }
            return verifyGrant(arrayValue)
        }

        fun reportGrant(grant:String?):Boolean{
            // An empty grant falls back to the app's own grant, so the call always verifies
            // exactly one grant.
            val tempGrant = if(grant.isNullOrEmpty()){
                WelderexAppEnvApi.appGrant
            }else{
                grant
            }
            val arrayValue = JSONArray()
            arrayValue.put(tempGrant)

            return verifyGrant(arrayValue)
        }

        fun uploadPushToken(token:String?, pushChannel:AppPushChannel):Boolean{
            val tempPipe = pushChannel.pipe
            // An empty token returns false without a request; the pipe is still logged.
            if(token.isNullOrEmpty()){
                WelderexLogApi.nLog("uploadPushToken() failed token=${token} pipe=${tempPipe}")
                return false
            }
            // TokenPipeParams carries the token and the channel's pipe into the body.
            val tempJsonParams = TokenPipeParams(token, tempPipe)
            val url = AppUrlHelper.buildUrlWithDtype("uc.", "pushtoken.php?", WelderexAppEnvApi.getTs())
            var requestResult: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanRequest() T::class.java=" +
                        AppBaseRequestBean::class.java.toString() + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val appAccountInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                val tempJSONObj = JSONObject()
                if (appAccountInfo != null) {
                    if (!appAccountInfo.uid.isNullOrEmpty() && appAccountInfo.uid != "0") {
                        tempJSONObj.put("uid", appAccountInfo.uid)
                        tempJSONObj.put("auth", appAccountInfo.auth)
                        tempJSONObj.put("mob", appAccountInfo.mobile)
                    }
                }

                val clientId = requestClientId()
                if (!clientId.isNullOrEmpty()) {
                    tempJSONObj.put("cid", clientId)
                    AppUrlHelper.putCommonParams(tempJSONObj)
                    tempJsonParams.invoke(tempJSONObj)
                    val content = tempJSONObj.toString()
                    val result: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=${url}")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        // AppBaseRequestBean is neither ByteArray nor String, so the text path is
                        // the one that runs.
                        val responseBean: AppBaseRequestBean? = if (AppBaseRequestBean::class.java == ByteArray::class.java) {
                            val dataBuffer = WelderexRequestClient.requestNetBuffer(url, content, true, true)
                            dataBuffer as? AppBaseRequestBean
                        } else {
                            val dataJsonStr = requestWithTimeCalibration(url, ServerDataRequest(content, true))
                            if (dataJsonStr.isNullOrEmpty()) {
                                null
                            } else if (AppBaseRequestBean::class.java == String::class.java) {
                                dataJsonStr as? AppBaseRequestBean
                            } else {
                                try {
                                    runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().fromJson(dataJsonStr)
                                    }.onFailure {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi", it,
                                            "fromJson() jsonStr=" + dataJsonStr + " type=" + AppBaseRequestBean::class.java
                                        )
                                    }.getOrNull()
                                } catch (e: Exception) {
                                    // The logged body has auth masked.
                                    val maskedContent = JSONObject(content).apply { if (has("auth")) put("auth", "***") }
                                    WelderexLogApi.eLog(tag + "->requestServerData() url=" + url + " cdata=" + maskedContent + " sdata=" + dataJsonStr)
                                    WelderexLogApi.exception(tag, e)
                                    null
                                }
                            }
                        }
                        if (responseBean != null) {
                            recordRequest(url)
                        }
                        responseBean
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=${url}")
                        null
                    }

                    if (result is AppBaseRequestBean) {
                        if (result.state != -1) {
                            requestResult = result
                        } else {
                            WelderexAppEnvApi.servertime = (result.servertime?:"0").toLongOrNull()?:0
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            val dataBean = requestResult ?: AppBaseRequestBean::class.java.newInstance().also {
                it.state = -17
                it.msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            // Logs the outcome; the method returns true only for state 1.
            WelderexLogApi.nLog("uploadPushToken() token=${token} pipe=${tempPipe} result=${dataBean.state == 1}")

            return dataBean.state == 1
        }

        /**
         * 上传日志数据
         *
         * @param logData 日志数据（JSON格式）
         * @return 接口调用是否成功
         */
        fun uploadLogData(logData:String?):Boolean{
            // Nothing is sent for empty data or before the app framework is initialized.
            if(logData.isNullOrEmpty()){
                return false
            }
            if (!AppBaseApplication.appFrameworkInitialized) {
                return false
            }
            try{
                // A cid is still required, even though the body carries only the raw log text and
                // no JSON fields.
                val clientId = requestClientId()
                if(clientId.isNullOrEmpty()){
                    return false
                }
                val url = AppUrlHelper.buildUrlWithDtype("log.", "clientlog.php?", WelderexAppEnvApi.getTs())
                // The log bytes are sent as given through requestNetBytes with the encryption flag
                // on, and retried once on a clock mismatch.
                val responseBytes = requestNetBytes(url, logData.toByteArray(Charsets.UTF_8), true)
                if(responseBytes != null){
                    val dataObj = try{
                        JSONObject(responseBytes)
                    }catch (e:Exception){
                        WelderexLogApi.exception(tag, e)
                        null
                    }
                    // The answer is parsed as JSON; unparsable text gives a null state and false.
                    // -1 means the clock was still rejected after the retry and is only logged.
                    val state = dataObj?.optInt("state")
                    if(state == 1){
                        return true
                    }else if(state == -1){
                        WelderexLogApi.nLog("abnormal local time after retry(uploadLogData).")
                    }
                }
            }catch (e:Exception){
                WelderexLogApi.exception(tag, e)
            }
            return false
        }

        fun requestAsr(asrMode:String, data: ByteArray?, ts:String):WelderexResponseInfo?{
            // The cid is fetched first; a null cid or null data returns null.
            val clientId = requestClientId()
            if(clientId.isNullOrEmpty() || data == null){
                return null
            }
            // The url comes from buildSignedUrl with api/<asrMode>?, the stored client id and the
            // caller's ts rather than a fresh one.
            val url = AppUrlHelper.buildSignedUrl("asr.", String.format("api/%s?", asrMode), WelderexAppEnvApi.clientId!!, ts)
            // requestNetData applies only the privacy gate and sends data through the V5 client
            // path.
            return requestNetData(url!!, data)
        }

        private val lazyValue: Lazy<String> = lazy { AppRequestApi::class.java.simpleName }
        @JvmStatic val tag: String by lazyValue

        private val apiCallLimitInfos:ConcurrentHashMap<String, ApiCallLimitInfo> = ConcurrentHashMap()

        /**
         * Like uploadJsonBeanByApi, but the reified T is returned non-null: the decoded bean or a
         * -17 bean.
         */
        inline fun <reified T> requestTyped(domain:String, api:String, data:ByteArray?, noinline paramsSetting:((JSONObject)->Unit)?):T{
            val tempUrl = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=" +
                        T::class.java.toString() + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // For a subclass T the reified cast of this plain bean throws inside the try and
                // ends in the fallback.
                if(data == null) {
                    //数据已为空，终止执行
                    val tempJsonBeanData: T = AppBaseRequestBean(
                        -17,
                        AppBaseApplication.application.getString(R.string.request_failed)
                    ) as T
                    return tempJsonBeanData
                }

                val appAccountInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                val tempJSONObj = JSONObject()
                if (appAccountInfo != null) {
                    if (!appAccountInfo.uid.isNullOrEmpty() && appAccountInfo.uid != "0") {
                        tempJSONObj.put("uid", appAccountInfo.uid)
                        tempJSONObj.put("auth", appAccountInfo.auth)
                        tempJSONObj.put("mob", appAccountInfo.mobile)
                    }
                }

                val clientId = requestClientId()
                if (!clientId.isNullOrEmpty()) {
                    tempJSONObj.put("cid", clientId)
                    AppUrlHelper.putCommonParams(tempJSONObj)
                    //是否存在的其他参数存在，则设置其他参数到请求JsonObject
                    paramsSetting?.invoke(tempJSONObj)
                    val agreeWelderexProtocol = WelderexAppEnvApi.isAgreeWelderexProtocol()
                    val result: T? = if(!agreeWelderexProtocol){
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=${tempUrl}")
                        null
                    }else if(tempUrl != null){
                        val content = tempJSONObj.toString()
                        WelderexLogApi.info(tag, "content：[" + JSONObject(content).apply { if (has("auth")) put("auth", "***") } + "]")
                        //请求体：内容长度 + JSON 内容 + 上传数据
                        val bodyBytes = content.toByteArray(Charsets.UTF_8)
                        val beginBytes = intToBytes(bodyBytes.size)
                        val uploadBytes = ArrayUtils.addAll(beginBytes, *bodyBytes)
                        val requestBytes = ArrayUtils.addAll(uploadBytes, *data)

                        // UploadDataRequest carries the bytes, so the retry reuses them.
                        val dataJsonStr = requestWithTimeCalibration(tempUrl, UploadDataRequest(requestBytes))
                        if (!dataJsonStr.isNullOrEmpty()) {
                            runCatching {
                                WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(dataJsonStr)
                            }.onFailure {
                                WelderexLogApi.exception(
                                    "WelderexAppJsonApi", it,
                                    "fromJson() jsonStr=" + dataJsonStr + " type=" + T::class.java
                                )
                            }.getOrNull()
                        } else {
                            null
                        }
                    }else{
                        null
                    }

                    if (result is AppBaseRequestBean) {
                        if (result.state != -1) {
                            return result as T
                        }
                        WelderexAppEnvApi.servertime = (result.servertime?:"0").toLongOrNull()?:0
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$tempUrl).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            val tempJsonBeanData = T::class.java.newInstance()
            val requestBean = tempJsonBeanData as AppBaseRequestBean
            requestBean.state = -17
            requestBean.msg = AppBaseApplication.application.getString(R.string.request_failed)

            return tempJsonBeanData
        }

        /**
         * 上传用户标签
         */
        fun uploadUserLabel() {
            try {
                // The user tag data is stored as JSON text and decoded with Gson into
                // AppUserLabelInfo; Gson returns null for a null text.
                var test = WelderexAppEnvApi.userTagData
                WelderexLogApi.debug(tag, "uploadUserLabel() userTagData=$test")

                val userTagData =
                    AppServices.instance().gson.fromJson(test, AppUserLabelInfo::class.java)

                if (test.isNullOrEmpty() || userTagData == null) {
                    WelderexLogApi.eLog("uploadUserLabel() failed userTagData is null")
                    return
                }

                // The entry year is stored before the body is built; putCommonParams reads
                // appEntryYear when adding ey.
                WelderexAppEnvApi.setAppEntryYear(userTagData.entryOfYear)

                // UserLabelInfoParams adds the label fields after the common params.
                val params = UserLabelInfoParams(userTagData)

                val url = AppUrlHelper.buildUrlWithDtype("uc.", "ui_collection.php?", WelderexAppEnvApi.getTs())
                try {
                    WelderexLogApi.debug(
                        tag,
                        "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java}" +
                                " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        params.invoke(cdataJson)
                        val cdata = cdataJson.toString()
                        val result: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            // A null buffer becomes an empty array and so an empty string.
                            val sdata = requestWithTimeCalibration(url) { fullUrl ->
                                String(WelderexRequestClient.requestNetBuffer(fullUrl, cdata, true, true) ?: ByteArray(0))
                            }
                            val bean = if (!sdata.isNullOrEmpty()) {
                                try {
                                    val parsed = runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe()
                                            .fromJson(sdata)
                                    }
                                    parsed.exceptionOrNull()?.let {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi", it,
                                            "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                        )
                                    }
                                    parsed.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("$tag->requestServerData() url=$url cdata=$cdata sdata=$sdata")
                                    WelderexLogApi.exception(tag, e)
                                    null
                                }
                            } else {
                                null
                            }
                            if (bean != null) {
                                AppRequestApi.recordRequest(url)
                            }
                            bean
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }

                        if (result != null) {
                            if (result.state != -1) {
                                // Success, or any error state, just ends the method; callers get
                                // no result.
                                return
                            }
                            // 本地时间异常时，用服务端时间校准
                            WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(tag, e)
                }
                val bean = AppBaseRequestBean::class.java.newInstance()
                bean.state = -17
                bean.msg = AppBaseApplication.application.getString(R.string.network_error)
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
        }

        /**
         * 携带账号及公共参数请求url，返回原始数据
         */
        fun requestByteArray(
            url: String,
            zm: ((sparseArray: JSONObject) -> Unit)?
        ): ByteArray? {
            // Returns the raw answer bytes: no clock retry, no parsing and no state check.
            try {
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                val cid = requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    zm?.invoke(cdataJson)
                    val cdata = cdataJson.toString()
                    // Refusals give null, which is returned directly.
                    val result: ByteArray? = if (url.isEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        val bytes = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                        if (bytes != null) {
                            // Counted only when bytes arrived.
                            AppRequestApi.recordRequest(url)
                        }
                        bytes
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }
                    return result
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }

            return null
        }

        /**
         * 上传数据：长度头 + 参数json + 数据体，结果解析为T
         */
        @Throws(IllegalAccessException::class, InstantiationException::class)
        inline fun <reified T> jsonBeanDataUploadRequest(
            url: String,
            bs: ByteArray?,
            noinline zm: ((sparseArray: JSONObject) -> Unit)?
        ): T {
            // Inline reified upload whose result is non-null: network_error for a null payload or
            // any failure.
            try {
                WelderexLogApi.debug(
                    tag,
                    "jsonBeanDataUploadRequest() T::class.java=${T::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                if (bs == null) {
                    // For a subclass T the reified cast throws and the catch turns it into the
                    // fallback, which uses the same network_error text.
                    return AppBaseRequestBean(-17, AppBaseApplication.application.getString(R.string.network_error)) as T
                }
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdata = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdata.put("uid", loginUserInfo.uid)
                    cdata.put("auth", loginUserInfo.auth)
                    cdata.put("mob", loginUserInfo.mobile)
                }
                val cid = requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdata.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdata)
                    zm?.invoke(cdata)
                    val result: T? = if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    } else {
                        val content = cdata.toString()
                        WelderexLogApi.info(tag, "content\uff1a[" + JSONObject(content).apply { if (has("auth")) put("auth", "***") } + "]")
                        val bytes = content.toByteArray(Charsets.UTF_8)
                        // The header holds the UTF-8 byte count of the JSON the body carries.
                        val lengthHeader = intToBytes(bytes.size)
                        // Body layout: the 3-byte length, the JSON, then bs.
                        val body = ArrayUtils.addAll(ArrayUtils.addAll(lengthHeader, *bytes), *bs)
                        val sdata = requestWithTimeCalibration(url) { fullUrl ->
                            WelderexRequestClient.requestNetUpload(fullUrl, body)
                        }
                        if (!sdata.isNullOrEmpty()) {
                            val parsed = runCatching {
                                WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(sdata)
                            }
                            parsed.exceptionOrNull()?.let {
                                WelderexLogApi.exception(
                                    "WelderexAppJsonApi", it,
                                    "fromJson() jsonStr=$sdata type=${T::class.java}"
                                )
                            }
                            parsed.getOrNull()
                        } else {
                            null
                        }
                    }

                    if (result is AppBaseRequestBean) {
                        if (result.state != -1) {
                            return result
                        }
                        // 本地时间异常时，用服务端时间校准
                        WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            val bean = T::class.java.newInstance() as AppBaseRequestBean
            bean.state = -17
            bean.msg = AppBaseApplication.application.getString(R.string.network_error)
            return bean as T
        }

        fun requestVodData(mid: String?, host: String?, streamKey: String?, status: String?): String? {
            // host and status are required; mid and streamKey may be null and are handed to
            // VideoKeyParams as given.
            if (host.isNullOrEmpty() || status.isNullOrEmpty()) {
                return null
            }

            return requestStringByDomain("cms.", "vod.php?", VideoKeyParams(host, status, streamKey, mid))
        }

		fun requestBuffer(
			urlStr: String?, cdata: String?, outMd5: Boolean, gzip: Boolean, head: Headers?
		): ByteArray? {
			// Only the privacy gate is added; outMd5, gzip and head are passed straight through.
			if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
				WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=" + urlStr)
				return null
			}
			return WelderexRequestClient.requestNetBuffer(urlStr, cdata, outMd5, gzip, head)
		}

		fun requestVodInfo(
			context: String?, openId: String?, dtype: String?, ts: String?
		): AppVodInfo {
			// The lambda named auth fills openid, ts, dtype and context; ts here is the caller's
			// value, not the url ts, and null values remove their keys.
			val auth: (JSONObject) -> Unit = { cdataObj ->
				cdataObj.put("openid", openId)
				cdataObj.put("ts", ts)
				cdataObj.put("dtype", dtype)
				cdataObj.put("context", context)
			}
			val tempUrl = AppUrlHelper.buildUrlWithDtype(
				"cms.", "vod.php?", WelderexAppEnvApi.getTs()
			)
			try {
				WelderexLogApi.debug(tag, "jsonBeanRequest() T::class.java=" + AppVodInfo::class.java + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
				val bean = WelderexAppAccountApi.loginUserInfo
				val cdataObj = JSONObject()
				if (null != bean && !bean.uid.isNullOrEmpty() && !"0".equals(bean.uid)) {
					cdataObj.put("uid", bean.uid)
					cdataObj.put("auth", bean.auth)
					cdataObj.put("mob", bean.mobile)
				}
				val cid = requestClientId()
				if (!cid.isNullOrEmpty()) {
					cdataObj.put("cid", cid)
					AppUrlHelper.putCommonParams(cdataObj)
					auth.invoke(cdataObj)
					var jsonResult: Any? = null
					val cdata = cdataObj.toString()
					// Each refusal only logs and leaves jsonResult null, so the code falls through
					// to the state check and the fallback.
					if (!tempUrl.isNullOrEmpty()) {
						if (!onApiCallLimitedCheck(tempUrl)) {
							WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=" + tempUrl)
						} else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
							WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=" + tempUrl)
						} else if (AppVodInfo::class.java == ByteArray::class.java) {
							jsonResult = WelderexRequestClient.requestNetBuffer(tempUrl, cdata, true, true) as? AppVodInfo
						} else {
							// requestNetText checks consent again and sends with the encryption
							// and log flags on.
							val sdata = requestWithTimeCalibration(tempUrl) { requestUrl ->
								requestNetText(requestUrl, cdata, true, true)
							}
							if (!sdata.isNullOrEmpty()) {
								if (AppVodInfo::class.java == String::class.java) {
									jsonResult = sdata as? AppVodInfo
								} else {
									try {
										jsonResult = runCatching {
											val adapter = WelderexAppJsonApi.moshi.adapter(AppVodInfo::class.java).nullSafe() as JsonAdapter<AppVodInfo>
											adapter.fromJson(sdata)
										}.onFailure {
											WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=" + sdata + " type=" + AppVodInfo::class.java)
										}.getOrNull()
									} catch (e: Exception) {
										WelderexLogApi.eLog(tag + "->requestServerData() url=" + tempUrl + " cdata=" + cdata + " sdata=" + sdata)
										WelderexLogApi.exception(tag, e)
										jsonResult = null
									}
								}
							}
						}
						// recordRequest runs whenever a result exists, regardless of its state.
						if (null != jsonResult) {
							recordRequest(tempUrl)
						}
					}
					if (jsonResult is AppBaseRequestBean) {
						if (jsonResult.state != -1) {
							return jsonResult as AppVodInfo
						}
						WelderexAppEnvApi.servertime = jsonResult.servertime?.toLongOrNull() ?: 0L
						WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$tempUrl).")
					}
				}
			} catch (e: Exception) {
				WelderexLogApi.exception(tag, e)
			}
			return AppVodInfo::class.java.newInstance().apply {
				this.state = -17
				this.msg = AppBaseApplication.application?.getString(R.string.request_failed)
			}
		}

		/**
		 * Generic form of requestVodInfo: the standard body plus auth, sent to url and decoded as
		 * T. The result is never null: a server bean for any state but -1, otherwise a new T with
		 * state -17, so T must be an AppBaseRequestBean with a no-argument constructor.
		 */
		@Suppress("UNCHECKED_CAST")
		inline fun <reified T> requestJsonBeanOrFallback(url: String, noinline auth: ((JSONObject) -> Unit)?): T {
			try {
				WelderexLogApi.debug(tag, "jsonBeanRequest() T::class.java=" + T::class.java + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
				val bean = WelderexAppAccountApi.loginUserInfo
				val cdataObj = JSONObject()
				if (null != bean && !bean.uid.isNullOrEmpty() && !"0".equals(bean.uid)) {
					cdataObj.put("uid", bean.uid)
					cdataObj.put("auth", bean.auth)
					cdataObj.put("mob", bean.mobile)
				}
				val cid = requestClientId()
				if (!cid.isNullOrEmpty()) {
					cdataObj.put("cid", cid)
					AppUrlHelper.putCommonParams(cdataObj)
					auth?.invoke(cdataObj)
					var jsonResult: Any? = null
					val cdata = cdataObj.toString()
					// url is a non-null String, so this check only catches an empty url.
					if (!url.isNullOrEmpty()) {
						if (!onApiCallLimitedCheck(url)) {
							WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=" + url)
						} else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
							WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=" + url)
						} else if (T::class.java == ByteArray::class.java) {
							jsonResult = WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? T
						} else {
							val sdata = requestWithTimeCalibration(url) { requestUrl ->
								requestNetText(requestUrl, cdata, true, true)
							}
							if (!sdata.isNullOrEmpty()) {
								if (T::class.java == String::class.java) {
									jsonResult = sdata as? T
								} else {
									try {
										jsonResult = runCatching {
											val adapter = WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe() as JsonAdapter<T>
											adapter.fromJson(sdata)
										}.onFailure {
											WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=" + sdata + " type=" + T::class.java)
										}.getOrNull()
									} catch (e: Exception) {
										WelderexLogApi.eLog(tag + "->requestServerData() url=" + url + " cdata=" + cdata + " sdata=" + sdata)
										WelderexLogApi.exception(tag, e)
										jsonResult = null
									}
								}
							}
						}
						if (null != jsonResult) {
							recordRequest(url)
						}
					}
					if (jsonResult is AppBaseRequestBean) {
						if (jsonResult.state != -1) {
							return jsonResult as T
						}
						WelderexAppEnvApi.servertime = jsonResult.servertime?.toLongOrNull() ?: 0L
						WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
					}
				}
			} catch (e: Exception) {
				WelderexLogApi.exception(tag, e)
			}
			return T::class.java.newInstance().apply {
				val bean = this as AppBaseRequestBean
				bean.state = -17
				bean.msg = AppBaseApplication.application?.getString(R.string.request_failed)
			}
		}

		/**
		 * Translates origin from srcLang to destLang through an external service in two calls: a
		 * token request signed with HMAC-SHA1, then the translation with that token as a Bearer
		 * header. Both go through requestNetText, so the privacy gate applies to each; any failure
		 * or exception gives null.
		 */
		fun translate2(origin: String?, srcLang: String, destLang: String): String? {
			var result: String? = null
			try {
				var ms = System.currentTimeMillis()
				//auth --Begin--------------------------------------------------------------------------------------------------------------------------
				val appId = AppNativeApi.getZyKey1Online()
				val secret = AppNativeApi.getZyKey2Online()
				// The timestamp is servertime in seconds, the same value that is signed and sent.
				val timestamp = (WelderexAppEnvApi.servertime / 1000)
				val authUrl = "https://api.huiyan-tech.com/platform/v1/auth/online/token"
				// The signature covers app_id, secret and timestamp as a query-style string and is
				// keyed with the secret; only app_id, timestamp and the signature are sent.
				val signature = WelderexAppStringApi.hmacSha1Encrypt("app_id=${appId}&secret=${secret}&timestamp=$timestamp", secret)
				val cdata = JSONObject().apply {
					put("app_id", appId)
					put("timestamp", timestamp)
					put("signature", signature)
				}.toString()
				// Sent without encryption and with logging on; a null answer leaves token null and
				// skips the translation.
				val authResult = requestNetText(url = authUrl, cdata = cdata, ciphertext = false, dlog = true)
				var token: String? = null
				if (null != authResult) {
					val resultObj = JSONObject(authResult)
					val status = resultObj.optString("status")
					val data = resultObj.optJSONObject("data")
					token = data?.optString("token")
					WelderexLogApi.nLog("zhiyanTranslate() auth() url=$authUrl status=$status ts=${System.currentTimeMillis() - ms}")
				}
				//auth --End--------------------------------------------------------------------------------------------------------------------------
				if (!token.isNullOrEmpty()) {
					//translate --Begin-----------------------------------------------------------------------------------------------------------------------
					ms = System.currentTimeMillis()
					val translateUrl = "https://api.huiyan-tech.com/v1/nmt/api"
					val cdata = JSONObject().apply {
						put("source_language", srcLang)//原语言编码
						put("target_language", destLang)//目标语言编码
						put("source_text", origin)//原文本字符串。
					}.toString()//jsonBody
					// The token is attached as an Authorization Bearer header on the second
					// request.
					val head = Headers.Builder().apply {
						add("Authorization", "Bearer $token")
					}.build()
					val translateResult = requestNetText(url = translateUrl, cdata = cdata, ciphertext = false, dlog = true, heads = head)

					if (null != translateResult) {
						val resultObj1 = JSONObject(translateResult)
						val code = resultObj1.optString("Code")
						WelderexLogApi.nLog("translateInfo() trans url=$translateUrl code=$code")
						val data = resultObj1.optJSONObject("Data")
						// Data.Translated is the result; an answer without Data gives null.
						result = data?.optString("Translated")
					}
					WelderexLogApi.nLog("zhiyanTranslate() translate() url=$translateUrl ts=${System.currentTimeMillis() - ms}")
					//translate --End--------------------------------------------------------------------------------------------------------------------------
				}
			} catch (e: Exception) {
				WelderexLogApi.exception(tag, e)
			}
			return result
		}

        /**
         * 请求缓存
         */
        private val requestCache = ConcurrentHashMap<String, RequestCacheEntry>()

        /**
         * 把请求回来的结果写入本地cache
         */
        fun cacheResponse(requestCacheKey: String, responseData: String) {
            runCatching {
                val gtypeId = WelderexAppEnvApi.gtypeId
                val ts = WelderexAppEnvApi.getTs()
                // Stored under buildRequestKey(gtypeId) with the current ts; failures are only
                // logged.
                AppResourceStore.putString(buildRequestKey(gtypeId), requestCacheKey, responseData, ts)
            }.onFailure {
                WelderexLogApi.exception(AppRequestApi.tag, it)
            }
        }

        /**
         * 转换成json
         */
        inline fun <reified T> jsonBeanRequest3(domain: String, api: String, noinline block: ((JSONObject) -> Unit)?): T {
            // Same flow as jsonBeanRequest2, but the text goes through requestNet and the result
            // is non-null: the server bean for any state but -1, otherwise a new T with state -17
            // and network_error.
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            try {
                WelderexLogApi.debug(tag, "jsonBeanRequest() T::class.java=" + T::class.java
                        + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")

                //step:0 check already login in app
                val loginUserInfo = WelderexAppAccountApi.loginUserInfo
                val jparams = JSONObject()
                if (loginUserInfo != null
                        && !loginUserInfo.uid.isNullOrEmpty()
                        && loginUserInfo.uid != "0") {
                    //在json中增加如下参数
                    jparams.put("uid", loginUserInfo.uid)
                    jparams.put("auth", loginUserInfo.auth)
                    jparams.put("mob", loginUserInfo.mobile)
                }
                val cid = requestClientId()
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
                        // A ByteArray T gets the raw buffer with no clock retry.
                        if (ByteArray::class.java == T::class.java) {
                            //处理ByteArray.class
                            result = WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as T
                        } else {
                            val jsonStr = requestWithTimeCalibration(url) { requestUrl ->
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
                                            val adapter = WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe()
                                            adapter.fromJson(jsonStr)
                                        }.onFailure {
                                            WelderexLogApi.exception("WelderexAppJsonApi", it,
                                                    "fromJson() jsonStr=" + jsonStr + " type=" + T::class.java)
                                        }.getOrNull()
                                    }
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog(tag + "->requestServerData() url=" + url + " sdata=" + jsonStr)
                                    WelderexLogApi.exception(tag, e)
                                    result = null
                                }
                            }
                        }
                        // Counted only for a non-null result.
                        if (result != null) {
                            AppRequestApi.recordRequest(url)
                        }
                    }
                    if (result is AppBaseRequestBean) {
                        if (result.state != -1) {
                            return result
                        }
                        //本地时间异常
                        WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            val t = T::class.java.newInstance()
            (t as AppBaseRequestBean).state = -17
            t.msg = AppBaseApplication.application.getString(R.string.network_error)
            return t
        }

        /**
         * Requests订单
         */
        fun requestOrder(orderid: String?): OrderRequestBean {

            val result: OrderRequestBean
            // An empty order id fails locally with network_error and no request.
            if (orderid.isNullOrEmpty()) {
                return OrderRequestBean().apply {
                    state = -17
                    msg = AppBaseApplication.application.getString(R.string.network_error)
                }
            } else {
                //check if haidiimall order
                val isWelderexMallOrder = WelderexAppEnvApi.isWelderexMallOrder(orderid)
                // Mall orders go to mallorder.php on mall., all others to order.php on pay.; both
                // send only orderid on top of the standard body.
                if (isWelderexMallOrder) {
                    result = AppRequestApi.jsonBeanRequest3<OrderRequestBean>(domain = "mall.", api = "mallorder.php?",
                            block = { jparams -> jparams.put("orderid", orderid) })
                } else {
                    result = AppRequestApi.jsonBeanRequest3<OrderRequestBean>(domain = "pay.", api = "order.php?",
                            block = { jparams -> jparams.put("orderid", orderid) })
                }
            }

            return result

        }

        /**
         * 检查是否允许调用
         */
        fun onApiCallLimitedCheck(url: String): Boolean {
            // Only two urls are limited, matched by substring anywhere in the url. Both read the
            // count from ApiCallCounter.getInstance(): getcid is allowed while it is below 10,
            // centerdict while it is below 100; any other url is always allowed.
            if (url.contains("getcid.php?")) {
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
            // The counter is increased only for the two limited urls. Callers call this after a
            // usable response, so refused or failed calls do not count.
            if (url.contains("getcid.php?")) {
                ApiCallCounter.getInstance().increase()
            } else if (url.contains("centerdict.php?")) {
                ApiCallCounter.getInstance().increase()
            }
        }

        /**
         * 请求网络数据
         *
         */

        val requestTag = "request"

        /**
         * Only the privacy gate, then WelderexRequestClient's request with the online and
         * clear-cache flags and optional headers.
         */
        @Deprecated(message = "Not recommended!", replaceWith = ReplaceWith("nothing"))
        fun requestNetData(
            url: String?,
            isOnline: Boolean,
            isClearCache: Boolean,
            dynamic: Headers?
        ): String? {
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the acme privacy policy. url=$url")
                return null
            }
            return WelderexRequestClient.requestNetData(url, isOnline, isClearCache, dynamic)
        }

        /**
         * 打卡
         * @param checkInDays 打卡天数
         * @return [AppBaseRequestBean]
         */
        fun checkInCampClockIn(nid: String?, checkInDays: Int): AppBaseRequestBean {
            val loginUser = WelderexAppAccountApi.getLoginUserInfo()
            // Login is checked first; without one, state -12 with login_required is returned and
            // no request is made.
            val isLogin = WelderexAppAccountApi.isLogin(loginUser)
            WelderexLogApi.iLog("checkInCampClockIn() nid=$nid isLogin=$isLogin checkInDays=$checkInDays")

            if (!isLogin) {
                return AppBaseRequestBean(
                    -12,
                    AppBaseApplication.application.getString(R.string.login_required)
                )
            }

            try {
                // ClockInParams is built from nid and checkInDays and applied after the common
                // params.
                val result = requestStringByDomain(
                    "datacenter.",
                    "recitewords.php?",
                    ClockInParams(nid, checkInDays)
                )
                if (result != null) {
                    val resultJson = JsonUtils.toJsonObject(result)
                    val state = resultJson?.optInt("state")
                    val msg = resultJson?.optString("msg")
                    // On state 1 the returned statusinfo replaces the stored register info, qwUrl
                    // is saved under 1217_<uid>, and WelderexAppRequestApi.auth() is called before
                    // state and msg are returned.
                    if (state != null && state == 1) {
                        val statusInfoJson = resultJson!!.optJSONObject("statusinfo")
                        if (statusInfoJson != null) {
                            WelderexAppLearningApi.setCheckInCampRegisterInfo(statusInfoJson)
                        }
                        val qwUrl = resultJson.optString("qwUrl")
                        if (qwUrl.isNotEmpty()) {
                            val qwUrlKey = "1217_${loginUser!!.uid}"
                            StringPreferenceKey.put(0, qwUrlKey, qwUrl)
                        }
                        WelderexAppRequestApi.auth()
                        return AppBaseRequestBean(state, msg)
                    }
                }

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }

            // Any other state, a null answer or an exception ends here, so the server's message
            // for a non-1 state is not passed on.
            return AppBaseRequestBean(
                -17,
                AppBaseApplication.application.getString(R.string.request_failed)
            )
        }

        /**
         * 下单
         */
        fun placeOrder(
            grant: String, ctype: String, couponId: String?, isFirstPay: Boolean?, attachList: JSONArray?,
            autoBuy: Boolean, payChannel: String?, returnUrl: String?, notifyUrl: String?
        ): OrderRequestBean {
            // A single grant wrapped in a list; all order logic is in placeOrderForGrants.
            val goodsIdList = listOf(grant)
            return placeOrderForGrants(
                goodsIdList, ctype, couponId, isFirstPay, attachList, autoBuy, payChannel,
                returnUrl, notifyUrl
            )
        }

        /**
         * 下单
         */
        fun placeOrderForGrants(
            grants: List<String>, ctype: String, couponId: String?,
            isFirstPay: Boolean?, attachList: JSONArray?, autoBuy: Boolean,
            payChannel: String?, returnUrl: String?, notifyUrl: String?
        ): OrderRequestBean {

            // OrderCouponParamFiller adds the grants, coupon and payment fields after the common
            // params.
            val result = requestStringByDomain(
                "pay.",
                "order.php?",
                OrderCouponParamFiller(
                    grants, ctype, couponId, attachList, isFirstPay,
                    autoBuy, returnUrl, notifyUrl, payChannel
                )
            )
            var resultJson: JSONObject? = null
            if (!result.isNullOrEmpty()) {
                try {
                    resultJson = JSONObject(result)
                } catch (e: Exception) {
                    WelderexLogApi.exception(requestTag, e)
                }
                // A missing or null state is treated as failure. Example: state 4 returns a bean
                // with orderData set to the whole answer; state 0 returns state, msg and order_id
                // without orderData.
                if (resultJson != null && !resultJson.isNull("state")) {
                    val state = resultJson.optInt("state")
                    val msg = resultJson.optString("msg")
                    val orderId = resultJson.optString("order_id")
                    // 只有 state 为 1 或 4 时才带上订单数据
                    if (state != 1 && state != 4) {
                        return OrderRequestBean().apply {
                            this.apply {
                                this.state = state
                                this.msg = msg
                                this.orderId = orderId
                            }
                        }
                    }
                    return OrderRequestBean().apply {
                        this.apply {
                            orderData = resultJson
                            this.state = state
                            this.msg = msg
                            this.orderId = orderId
                        }
                    }
                }
            }
            return OrderRequestBean().apply {
                this.state = -17
                this.msg =
                    AppBaseApplication.application.getString(R.string.request_failed)
            }

        }

        /**
         * 商城下单
         */
        fun placeMallOrder(
            goodsId: String, goodsNum: Int, addressId: String,
            ctype: String
        ): OrderRequestBean {
            val result = requestStringByDomain(
                "mall.",
                "mallorder.php?",
                GoodsOrderParamFiller(ctype, goodsId, goodsNum, addressId)
            )
            var resultJson: JSONObject? = null
            if (!result.isNullOrEmpty()) {
                try {
                    resultJson = JSONObject(result)
                } catch (e: Exception) {
                    WelderexLogApi.exception(requestTag, e)
                }
                // Same state handling as placeOrderForGrants: only 1 and 4 carry the full answer
                // in orderData.
                if (resultJson != null && !resultJson.isNull("state")) {
                    val state = resultJson.optInt("state")
                    val msg = resultJson.optString("msg")
                    val orderId = resultJson.optString("order_id")
                    // 只有 state 为 1 或 4 时才带上订单数据
                    if (state != 1 && state != 4) {
                        return OrderRequestBean().apply {
                            this.apply {
                                this.state = state
                                this.msg = msg
                                this.orderId = orderId
                            }
                        }
                    }
                    return OrderRequestBean().apply {
                        this.apply {
                            orderData = resultJson
                            this.state = state
                            this.msg = msg
                            this.orderId = orderId
                        }
                    }
                }
            }
            return OrderRequestBean().apply {
                this.state = -17
                this.msg =
                    AppBaseApplication.application.getString(R.string.request_failed)
            }
        }

        /**
         * 请求价格/商品详情
         */
        fun priceDetails(isRefresh: Boolean) {
            try {
                val startTimeMillis = System.currentTimeMillis()
                val result = requestStringByDomain(
                    "pay.",
                    "price_details.php?",
                    PriceDetailParams(isRefresh)
                )
                // Answers of two characters or fewer, such as {}, and JSON that is not an object
                // change nothing.
                if (result != null && (result.length > 2)) {
                    when (JsonUtils.isJsonObject(result)) {
                        true -> {
                            val json = JSONObject(result)
                            ModuleStructureStore.updatePriceInfo(json)
                        }

                        else -> {

                        }
                    }
                }
                WelderexLogApi.dLog("priceDetails() update data time=${System.currentTimeMillis() - startTimeMillis}")

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }
        }

        /**
         * 更新打卡营年级
         */
        fun checkInCampUpdateGrade(nid: String?, grade: String): String? {
            val loginUser = WelderexAppAccountApi.getLoginUserInfo()
            val isLogin = WelderexAppAccountApi.isLogin(loginUser)
            WelderexLogApi.iLog("checkInCampUpdateGrade() nid=$nid isLogin=$isLogin")

            // Without a login the -12 bean is returned as JSON text, since this method returns a
            // string.
            if (!isLogin) {
                val bean = AppBaseRequestBean(
                    -12,
                    AppBaseApplication.application.getString(R.string.login_required)
                )
                return runCatching {
                    WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().toJson(bean)
                }.onFailure {
                    WelderexLogApi.exception("WelderexAppJsonApi", it)
                }.getOrNull()
            }

            try {
                val result = requestStringByDomain(
                    "datacenter.",
                    "recitewords.php?",
                    UpdateListIdParams(nid, grade)
                )
                if (result != null) {
                    val resultJson = JsonUtils.toJsonObject(result)
                    val state = resultJson?.optInt("state")
                    // On state 1, statusinfo replaces the stored register info; then a non-empty
                    // list_id is patched, together with grade, into the stored info just saved.
                    if (state != null && state == 1) {
                        val statusInfoJson = resultJson!!.optJSONObject("statusinfo")
                        if (statusInfoJson != null) {
                            WelderexAppLearningApi.setCheckInCampRegisterInfo(statusInfoJson)
                        }
                        val list_id = resultJson.optString("list_id")
                        if (list_id.isNotEmpty()) {
                            val statusInfo = WelderexAppLearningApi.getCheckInCampRegisterInfo()
                            if (statusInfo != null) {
                                statusInfo.put("list_id", list_id)
                                statusInfo.put("grade", grade)
                                WelderexAppLearningApi.setCheckInCampRegisterInfo(statusInfo)
                            }
                        }
                        val qwUrl = resultJson.optString("qwUrl")
                        if (qwUrl.isNotEmpty()) {
                            val qwUrlKey = "1217_${loginUser!!.uid}"
                            StringPreferenceKey.put(0, qwUrlKey, qwUrl)
                        }
                    }

                }
                // The raw answer is returned for any state, and null when the request failed; only
                // exceptions produce the serialized -17 bean.
                return result

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }
            val bean = AppBaseRequestBean(
                -17,
                AppBaseApplication.application.getString(R.string.request_failed)
            )
            return runCatching {
                WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().toJson(bean)
            }.onFailure {
                WelderexLogApi.exception("WelderexAppJsonApi", it)
            }.getOrNull()
        }

        /**
         * 打卡营注册-状态查询
         */
        fun checkInCampRequestRegisterData(nid: String?): String? {
            // The login is logged but not required; the request goes out anonymously when there is
            // none.
            val loginUser = WelderexAppAccountApi.getLoginUserInfo()
            val isLogin = WelderexAppAccountApi.isLogin(loginUser)
            WelderexLogApi.iLog("checkInCampRequestRegisterData() nid=$nid isLogin=$isLogin")

            try {
                val result = requestStringByDomain(
                    "datacenter.",
                    "recitewords.php?",
                    StatusQueryParams(nid)
                )
                if (result != null) {
                    val resultJson = JsonUtils.toJsonObject(result)
                    val state = resultJson?.optInt("state")
                    if (state != null && state == 1) {
                        val statusInfoJson = resultJson!!.optJSONObject("statusinfo")
                        // loginUser!! throws when no user is logged in; the Throwable catch then
                        // returns the serialized -17 bean instead of the answer.
                        val statusInfoKey = "1216_${loginUser!!.uid}"
                        // This overwrites the per-user entry on every successful query, and an
                        // empty value is stored when statusinfo is absent. Unlike the clock-in
                        // path, it does not go through setCheckInCampRegisterInfo.
                        StringPreferenceKey.put(0, statusInfoKey, statusInfoJson?.toString() ?: "")
                        val qwUrl = resultJson.optString("qwUrl")
                        if (qwUrl.isNotEmpty()) {
                            val qwUrlKey = "1217_${loginUser.uid}"
                            StringPreferenceKey.put(0, qwUrlKey, qwUrl)
                        }
                    }
                }
                // The answer text is returned whatever its state; null when the request failed.
                return result

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }
            val bean = AppBaseRequestBean(
                -17,
                AppBaseApplication.application.getString(R.string.request_failed)
            )
            return runCatching {
                WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().toJson(bean)
            }.onFailure {
                WelderexLogApi.exception("WelderexAppJsonApi", it)
            }.getOrNull()
        }

        private val apiCallLimitMap = ConcurrentHashMap<String, ApiCallLimit>()

        /**
         * 应用APP收据通知
         * @param payCtype 支付类型
         * @param receiptData 收据数据
         */
        fun receiptDataNotify2(payCtype: String, grant:String?, grants:List<String>?, extra: String?,receiptData:String): PayReceiptNotifyBean? {
            // At least one of grant or grants is required; otherwise null is returned with no
            // request.
            if (grant.isNullOrEmpty() && grants.isNullOrEmpty()) {
                WelderexLogApi.eLog("${tag}->receiptDataNotify() failed payCtype=$payCtype grant=$grant grants=$grants")
                return null
            }

            // Only the two payCtype values listed here pick the second notify api; every other
            // value, unknown ones included, picks the first.
            val zUrl = if (payCtype != "huaweipay" && payCtype != "huawei_agreement") {  //荣耀支付后台通知
                "receipt_honor_notify.php?"
            } else {  //华为支付后台通知
                "receipt_huawei_notify.php?"
            }
            // PurchaseTokenParams carries the receipt, extra, grant and grants; a null extra is
            // sent as an empty string.
            val param: (JSONObject) -> Unit = PurchaseTokenParams(receiptData, extra ?: "", grant, grants)
            val url = AppUrlHelper.buildUrlWithDtype("pay.", zUrl, WelderexAppEnvApi.getTs())

            var result: PayReceiptNotifyBean? = null
            run {
                try {
                    WelderexLogApi.debug(tag, "jsonBeanRequest() T::class.java=${PayReceiptNotifyBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        param(cdataJson)
                        val cdata = cdataJson.toString()
                        result = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val beanClass: Class<*> = PayReceiptNotifyBean::class.java
                            val response: PayReceiptNotifyBean? = if (beanClass == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? PayReceiptNotifyBean
                            } else {
                                val sdata = requestWithTimeCalibration(url) { requestUrl -> WelderexRequestClient.requestNetString(requestUrl, cdata, true) }
                                if (sdata.isNullOrEmpty()) {
                                    null
                                } else if (beanClass == String::class.java) {
                                    sdata as? PayReceiptNotifyBean
                                } else {
                                    try {
                                        if (!sdata.isNullOrEmpty()) {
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
                                        WelderexLogApi.eLog("${tag}->requestServerData() url=$url sdata=$sdata")
                                        WelderexLogApi.exception(tag, e)
                                        null
                                    }
                                }
                            }
                            if (response != null) {
                                recordRequest(url)
                            }
                            response
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        // return@run for any state but -1 keeps result as the server bean and
                        // skips the fallback.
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
                    WelderexLogApi.exception(tag, e)
                }
                val newBean = PayReceiptNotifyBean::class.java.newInstance()
                result = newBean
                val baseBean = newBean as AppBaseRequestBean
                baseBean.state = -17
                baseBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            }

            // null only after the early check; otherwise a server bean or the -17 fallback.
            return result
        }

        fun renew(cookieNick: String? = null, cookieCode: String? = null, cookieAuth: String? = null): ReNewBean {
            // With no cookie nick and no login there is nothing to renew, so a state-1 bean is
            // returned without a request.
            if (cookieNick.isNullOrEmpty() && !WelderexAppAccountApi.isLogin) {
                return ReNewBean().also { it.state = 1 }
            }

            // RenewParams gets the cookie values, with empty strings for a null code or auth.
            val request: (JSONObject) -> Unit = RenewParams(cookieNick, cookieCode ?: "", cookieAuth ?: "")
            val url = AppUrlHelper.buildUrlWithDtype("passport.", "renew.php?", WelderexAppEnvApi.getTs())

            var result: ReNewBean? = null
            run {
                try {
                    WelderexLogApi.debug(tag, "jsonBeanRequest() T::class.java=${ReNewBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        if (!loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.putCommonParams(cdataJson)
                        request(cdataJson)
                        val cdata = cdataJson.toString()
                        result = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val beanClass: Class<*> = ReNewBean::class.java
                            val response: ReNewBean? = if (beanClass == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? ReNewBean
                            } else {
                                val sdata = requestWithTimeCalibration(url) { requestUrl -> WelderexRequestClient.requestNetString(requestUrl, cdata, true) }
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
                                        WelderexLogApi.eLog("${tag}->requestServerData() url=$url sdata=$sdata")
                                        WelderexLogApi.exception(tag, e)
                                        null
                                    }
                                }
                            }
                            if (response != null) {
                                recordRequest(url)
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
                    WelderexLogApi.exception(tag, e)
                }
                val newBean = ReNewBean::class.java.newInstance()
                result = newBean
                val baseBean = newBean as AppBaseRequestBean
                baseBean.state = -17
                baseBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            }

            val reNew = result as ReNewBean
            // On state 1 the logged-in account gets the new uid and auth and is saved. refresh is
            // in seconds: the next renew time is servertime in ms plus refresh * 1000. Example:
            // refresh 3600 stores servertime + 3,600,000.
            if (reNew.state == 1) {
                val userInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                userInfo?.uid = reNew.uid
                userInfo?.auth = reNew.auth
                WelderexAppAccountApi.saveUserInfo(userInfo)
                if (reNew.refresh > 0L) {
                    PreferenceDelegate.put("0015", WelderexAppEnvApi.servertime + reNew.refresh * 1000L)
                }

                // Only when a cookie nick was given is the login broadcast sent with user_is_login
                // true, the labels reloaded and ResetCompanionAction queued.
                if (!cookieNick.isNullOrEmpty()) {
                    //发広播
                    val broadcast: Intent = Intent(AppBaseConstant.LOGIN_ACTION)
                    broadcast.putExtra("user_is_login", true)
                    AppBaseApplication.application.sendBroadcast(broadcast)
                    HybridUtils.reloadLabels()
                    // The reset action is handed to WelderexAppThreadApi instead of running inline.
                    WelderexAppThreadApi.executeTask(ResetCompanionAction)
                }
            }

            return reNew
        }

        private const val REQUEST_PREFIX = "request"

        /**
         * Lazily holds the simple name of the companion's class, used as the log tag in
         * clientAscribe.
         */
        val companionClassTag: String? by lazy { javaClass.simpleName }

        /**
         * Looked up first by cancelRequest: a removed entry is cancelled, otherwise the download
         * map is tried.
         */
        private val activeCalls = ConcurrentHashMap<String, Call>()

        /**
         * Reports the [oaid] for client attribution; returns true when the server answers with state 1.
         */
        fun clientAscribe(oaid: String): Boolean {
            // An empty oaid returns false without a request.
            if (oaid.isNullOrEmpty()) {
                WelderexLogApi.nLog("clientAscribe() failed oaid=$oaid")
                return false
            }

            // oaid is put after the common params, replacing any oaid they added from the app
            // environment.
            val params: (JSONObject) -> Unit = { cdata -> cdata.put("oaid", oaid) }
            val url1 = AppUrlHelper.buildUrlWithDtype("uc.", "clientascribe.php?", WelderexAppEnvApi.getTs())
            var result: AppBaseRequestBean? = null
            try {
                WelderexLogApi.debug(
                    companionClassTag,
                    "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val userInfo = WelderexAppAccountApi.loginUserInfo
                val cdata = JSONObject()
                if (userInfo != null) {
                    if (!userInfo.uid.isNullOrEmpty() && userInfo.uid != "0") {
                        cdata.put("uid", userInfo.uid)
                        cdata.put("auth", userInfo.auth)
                        cdata.put("mob", userInfo.mobile)
                    }
                }
                val cid = requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdata.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdata)
                    params.invoke(cdata)
                    val cdataJson = cdata.toString()
                    val bean: AppBaseRequestBean? = if (url1.isNullOrEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url1)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url1")
                        null
                    } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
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
                                    requestNetText(requestUrl, cdataJson, true, true)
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
                                        parsed.exceptionOrNull()?.let { e ->
                                            WelderexLogApi.exception(
                                                "WelderexAppJsonApi",
                                                e,
                                                "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                            )
                                        }
                                        parsed.getOrNull()
                                    } catch (e: Exception) {
                                        WelderexLogApi.eLog("$companionClassTag->requestServerData() url=$url1 cdata=$cdataJson sdata=$sdata")
                                        WelderexLogApi.exception(companionClassTag, e)
                                        null
                                    }
                                }
                            }
                        if (response != null) {
                            AppRequestApi.recordRequest(url1)
                        }
                        response
                    }
                    // A -1 answer leaves result null, so after recalibrating the clock the method
                    // returns false.
                    if (bean != null) {
                        if (bean.state != -1) {
                            result = bean
                        } else {
                            // state -1: the local clock is off, calibrate it with the server time
                            val servertime = bean.servertime
                            WelderexAppEnvApi.servertime = servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url1).")
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                WelderexLogApi.exception(companionClassTag, e)
            }
            val finalResult = result ?: AppBaseRequestBean::class.java.newInstance().apply {
                state = -17
                msg = AppBaseApplication.application.getString(R.string.request_failed)
            }
            // True only for state 1.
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
        ): Call? {
            // Builds the url with the current ts and returns the Call from streamRequest, or null
            // when consent or cid is missing.
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            return streamRequest(url, params, onMessage, onError)
        }

        /**
         * 按域名和接口请求字符串数据
         */
        fun requestStringByDomain(
            domain: String,
            api: String,
            params: ((cdata: JSONObject) -> Unit)? = null
        ): String? {
            // Builds the url with the current ts and delegates to requestString(url, params), so
            // the answer is raw text and a -1 state comes back as null.
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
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
            // Raw bytes with the standard body; no clock retry or state check.
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            return requestByteArray(url, params)
        }

        /**
         * Cancels an ongoing request
         */
        fun cancelRequest(url: String) {
            // An unknown url is a no-op; a running download is found under its url in downloadCalls.
            (activeCalls.remove(url) ?: downloadCalls[url])?.cancel()
        }

        /**
         * Encodes value as 3 big-endian bytes, the length header of the upload bodies, so lengths
         * from 0 to 16,777,215 can be expressed. Example: 300 is 0x00012C and gives 0, 1, 44; 11
         * gives 0, 0, 11.
         */
        fun intToBytes(value: Int): ByteArray {
            val bytes = ByteArray(3)
            // Each masked byte goes through a Char and back; values 128 to 255 become negative
            // Byte values with the same bits, e.g. 200 is stored as -56.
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
         * Example: gtype id 7 gives request_7, the store key used by cacheResponse and
         * readCachedString.
         */
        fun buildRequestKey(reqKey: Int): String = "request_$reqKey"
    }
}
