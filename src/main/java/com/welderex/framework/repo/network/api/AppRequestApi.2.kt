package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.VerifyRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.Call
import welderex.hub.DownloadListener
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import welderex.hub.Request
import welderex.hub.StringPreferenceKey
import welderex.hub.SyncReporter
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class AppRequestApi {

    companion object Companion {

        private const val TAG = "request"

        private class ClassNameSupplier : Function0<String> {
            override fun invoke(): String {
                // Falls back to TAG when the simple name is empty.
                return Companion::class.java.simpleName.takeIf { it.isNotEmpty() } ?: TAG
            }
        }

        private val lazyValue: Lazy<String> = lazy(ClassNameSupplier())

        // 正在进行的下载请求，key为下载地址
        private val requestCache = ConcurrentHashMap<String, Call>()

        /**
         * Returns null for an empty url, a blocked or unagreed request, an empty response or a
         * parse failure. It must be inline with reified T because it branches on T::class.java.
         */
        inline fun <reified T : Any> requestServerData(cdata: String, url: String?, intercept: Boolean = true): T? {
            var responseResult: T? = null
            if (!url.isNullOrEmpty()) {
                if (!isRequestAllowed(url)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                    return responseResult
                }
                if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                    return responseResult
                }
                // Raw bytes skip requestWithTimeCalibration and are returned without decoding.
                if (T::class.java == ByteArray::class.java) {
                    responseResult = WelderexRequestClient.requestNetBuffer(url, cdata,
                        intercept, true) as? T
                } else {
                    val sdata = requestWithTimeCalibration(url) { requestUrl ->
                        WelderexRequestClient.requestNetBuffer(requestUrl, cdata, intercept, true)
                            ?.let { String(it, Charsets.UTF_8) }.orEmpty()
                    }
                    // A null buffer becomes "" above, so it also yields null here.
                    if (!sdata.isNullOrEmpty() ) {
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
                                WelderexLogApi.eLog("${getTag()}->requestServerData() url=$url cdata.length=${cdata.length} sdata.length=${sdata.length}")
                                WelderexLogApi.exception(getTag(), ex)
                            }
                        }
                    }
                }
                // Only requests that produced a result are recorded.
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
            try {
                var downloaded = if (destFile.exists()) destFile.length() else 0L
                val requestBuilder = Request.Builder()
                    .url(url)

                // 断点续传支持
                if (downloaded > 0) {
                    requestBuilder.addHeader("Range", "bytes=$downloaded-")
                }
                val call = WelderexRequestClient.getAppFileOkHttpClient().newCall(requestBuilder.build())
                // Stored under the url while running and removed in finally, whatever the outcome.
                // A second download of the same url replaces the earlier entry.
                requestCache[url] = call
                val response = call.execute()
                if (!response.isSuccessful) {
                    throw IOException("Download failed: HTTP ${response.code}")
                }
                val responseBody = response.body ?: throw IOException("Empty response body")
                // 处理服务器不支持断点续传的情况
                if (response.code == 200 && downloaded > 0) {
                    // 服务器返回完整文件，清空本地文件重新下载
                    RandomAccessFile(destFile, "rw").use { raf -> raf.setLength(0) }
                    // Reset so the write seeks to 0 and the progress count starts from zero after
                    // the file was cut to empty.
                    downloaded = 0
                }

                // On a 206 the body holds only the rest of the file, so the total adds what is
                // already on disk. With 1000 bytes on disk and a 4000-byte body the total is 5000;
                // on a 200 the body length is the total.
                val contentLength = if (response.code == 206) {
                    // 断点续传时总长度为剩余长度加已下载长度
                    responseBody.contentLength() + downloaded
                } else {
                    responseBody.contentLength()
                }

                RandomAccessFile(destFile, "rw").use { raf ->
                    raf.seek(downloaded)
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
                            // Progress is sent at most once per 200ms, plus once when the last
                            // byte of a known length arrives, so 100% is always reported.
                            // lastUpdateTime starts at 0, so the first chunk always reports.
                            if (currentTime - lastUpdateTime > 200 || bytesCopied == contentLength) {
                                // With 2500 of 5000 bytes the result is 50. An unknown length (-1)
                                // reports 0. The product is a Long, so large files do not
                                // overflow.
                                val progress = if (contentLength > 0) (bytesCopied * 100 / contentLength).toInt() else 0
                                callback.onProgress(url, progress, bytesCopied, contentLength)
                                lastUpdateTime = currentTime
                            }
                        }
                    }
                }
                callback.onComplete(url, destFile)
            } catch (e: Exception) {
                // HTTP errors, an empty body, a cancel and IO failures all land here; onComplete
                // is only reached after the whole body was written.
                callback.onError(url, e)
            } finally {
                requestCache.remove(url)
            }
        }

        private fun verifyGrant(grantIds: JSONArray): Boolean {
            // An empty grant list returns false without any request.
            if (grantIds.length() == 0) return false
            try {
                val setGrantIds: (JSONObject) -> Unit = { cdataJson ->
                    cdataJson.put("grant", grantIds)
                }
                val url = AppUrlHelper.buildUrlByParams("grant.", "verify.php?", WelderexAppEnvApi.getTs())
                var requestResult: VerifyRequestBean? = null
                try {
                    WelderexLogApi.debug(getTag(),
                        "jsonBeanRequest() T::class.java=${VerifyRequestBean::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        val uid = loginUserInfo.uid
                        // A uid of "0" counts as not logged in, and no account fields are sent.
                        if (!uid.isNullOrEmpty() && uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    val cid = getCid()
                    // Without a cid no request is made.
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.appendCommonParams(cdataJson)
                        setGrantIds(cdataJson)
                        val result = requestServerData<VerifyRequestBean>(cdataJson.toString(), url, true)
                        if (result != null) {
                            // A state of -1 means the server rejected the local time. The clock is
                            // calibrated but no result is kept, so this call falls through to the
                            // fallback and returns false.
                            if (result.state != -1) {
                                requestResult = result
                            } else {
                                // 本地时间异常，用服务器时间校准
                                WelderexAppEnvApi.setServertime(result.servertime?.toLongOrNull() ?: 0L)
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            }
                        }
                    }
                } catch (ex: Exception) {
                    WelderexLogApi.exception(getTag(), ex)
                }
                // This fallback covers a missing cid, a null response, a time rejection or an
                // exception. Its state is not 1, so the method returns false.
                if (requestResult == null) {
                    requestResult = VerifyRequestBean::class.java.newInstance().apply {
                        state = -17
                        msg = AppBaseApplication.getInstance().getString(R.string.app_network_error)
                    }
                }
                // Only state 1 stores the payment and auth values and returns true.
                if (requestResult.state == 1) {
                    requestResult.sdata?.let { sdata ->
                        // 收集sdata中的每个value
                        val dataList = ArrayList<Any?>()
                        // Values are collected in the key iteration order of sdata.
                        for (key in sdata.keys) {
                            dataList.add(sdata[key])
                        }
                        SyncReporter.report(dataList)
                    }
                    val openId = requestResult.openId
                    if (!openId.isNullOrEmpty()) {
                        PreferenceDelegate.putValue("0039", openId)
                    }
                    StringPreferenceKey.putBoolean(0, "1204", requestResult.upcouponLimit ?: false)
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
                    return true
                }
            } catch (ex: Exception) {
                WelderexLogApi.exception(getTag(), ex)
            }
            return false
        }

    }

}
