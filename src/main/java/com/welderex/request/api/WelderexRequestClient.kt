/*
 * Offers static methods over shared OkHttpClient instances for blocking requests that return
 * bytes, text, files or parsed results, plus asynchronous framed streams. Blocking text and byte
 * requests go through requestBytesInternal or postOctetStreamInternal on dnsClient. dnsClient is
 * the client injected with setAppOkHttpClient once one is set, and a lazily built plain client
 * before that. File downloads use streamClient, the speed test uses dnsClient, and the two
 * streaming calls use timeoutClient. Most blocking paths pass each response to
 * updatePublicIpFromResponse, which caches the client-ip header and forwards changes to
 * WelderexRequestDns. Request failures are logged and reported as null, -1 or through onError
 * instead of being thrown, and StreamCallback reads the asynchronous stream as length-prefixed
 * blocks.
 */
package com.welderex.request.api

import android.content.Context
import android.net.ConnectivityManager
import androidx.annotation.WorkerThread
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.constant.AppRspMode
import com.welderex.request.listener.WelderexRequestProgressListener
import com.welderex.request.pojo.WelderexResponseInfo
import com.welderex.request.repo.AppNcNativeApi
import com.welderex.request.repo.AppRequestNativeApi
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import welderex.hub.DnsClientFactory
import welderex.hub.HubUtils
import welderex.hub.ProgressBodyReader
import welderex.hub.StreamClientFactory
import welderex.hub.TagProvider
import welderex.hub.TimeoutClientFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WelderexRequestClient {
    companion object {
        /**
         * Last client-ip value seen, compared before forwarding so WelderexRequestDns hears only
         * about changes; volatile so a value written on one request thread is visible to the
         * others.
         */
        @Volatile
        private var publicIp: String? = null

        /**
         * Minimum gap between throttled progress callbacks; at 200 ms a long transfer reports
         * about five times a second at most, plus the final report.
         */
        private const val progressIntervalMs = 200L

        /**
         * Logging tag, computed on first use by TagProvider.
         */
        internal val tagValue: String by lazy(TagProvider)
        // The app's client once the launch has built it with the config interceptor; before that,
        // the plain one.
        @Volatile
        private var appClient: OkHttpClient? = null
        private val plainDnsClient: OkHttpClient by lazy(DnsClientFactory)
        /**
         * Resolved on every access, so calls created after setAppOkHttpClient go to the injected
         * client; the plain client is built only if something asks for it before then.
         */
        internal val dnsClient: OkHttpClient get() = appClient ?: plainDnsClient
        /**
         * timeoutClient serves the two streaming paths and streamClient the file downloads; each
         * is built lazily on first use.
         */
        private val timeoutClient: OkHttpClient by lazy(TimeoutClientFactory)
        private val streamClient: OkHttpClient by lazy(StreamClientFactory)

        /**
         * Rate-limits progress callbacks for one transfer; each download creates its own instance
         * so the timings of separate transfers do not mix.
         */
        private class ProgressThrottle {
            @Volatile
            private var lastReportTime: Long = 0

            // The first report always passes because lastReportTime starts at 0; after a report at
            // time T, one at T+150 ms is dropped and one at T+210 ms goes through.
            fun report(readBytes: Long, totalBytes: Long, p: ((Long, Long) -> Unit)?) {
                p ?: return
                val now = System.currentTimeMillis()
                if (now - lastReportTime < progressIntervalMs) return
                lastReportTime = now
                p(readBytes, totalBytes)
            }

            // Always fires, ignoring the interval, so the listener sees the end; an unknown total
            // (zero or negative, such as the -1 OkHttp gives for a missing Content-Length) is
            // replaced by readBytes, e.g. (5000, -1) becomes (5000, 5000).
            fun reportFinal(readBytes: Long, totalBytes: Long, p: ((Long, Long) -> Unit)?) {
                p ?: return
                lastReportTime = System.currentTimeMillis()
                p(readBytes, if (totalBytes > 0) totalBytes else readBytes)
            }
        }

        /**
         * Adapts ProgressBodyReader's listener interface to the throttled lambda: the done flag
         * selects reportFinal, any other update goes to report.
         */
        private class FileProgressListener(
            private val throttle: ProgressThrottle,
            private val listener: ((Long, Long) -> Unit)?
        ) : WelderexRequestProgressListener {
            override fun onRequestProgress(progress: Long, totalSize: Long, isDone: Boolean) {
                if (isDone) {
                    throttle.reportFinal(progress, totalSize, listener)
                } else {
                    throttle.report(progress, totalSize, listener)
                }
            }
        }

        /**
         * Same routing as FileProgressListener, used by the in-memory download.
         */
        private class BufferProgressListener(
            private val throttle: ProgressThrottle,
            private val listener: ((Long, Long) -> Unit)?
        ) : WelderexRequestProgressListener {
            override fun onRequestProgress(progress: Long, totalSize: Long, isDone: Boolean) {
                if (isDone) {
                    throttle.reportFinal(progress, totalSize, listener)
                } else {
                    throttle.report(progress, totalSize, listener)
                }
            }
        }

        /**
         * Builds the request the same way as requestBytesInternal, adds header_key_is_stream and
         * enqueues it on timeoutClient; the returned Call lets the caller cancel, and
         * StreamCallback delivers blocks or errors on OkHttp's callback thread.
         */
        private fun enqueueStreamRequest(
            url: String,
            cdata: String?,
            isEncrypt: Boolean,
            isPost: Boolean,
            headers: Headers? = null,
            onMessage: (ByteArray) -> Unit,
            onError: (Throwable) -> Unit
        ): Call {
            // Start time handed to StreamCallback so it can log how long the response took to
            // arrive.
            val time0 = System.currentTimeMillis()
            val headerContentType = headers?.get("Content-Type")
            // Content type precedence: encrypted non-empty data is octet-stream, any non-POST is
            // form-urlencoded, a POST without a caller Content-Type is JSON, and otherwise the
            // caller's value is used; e.g. isEncrypt true with empty cdata on a POST without
            // headers gives application/json.
            val contentType = if (isEncrypt && !cdata.isNullOrEmpty()) {
                "application/octet-stream"
            } else if (!isPost) {
                "application/x-www-form-urlencoded"
            } else if (headerContentType.isNullOrEmpty()) {
                "application/json"
            } else {
                headerContentType
            }
            // OkHttp's MediaType.parse returns null for a string it cannot parse, which then
            // creates the body without a media type.
            val mediaType = MediaType.parse(contentType)
            // Form requests get an empty body; octet-stream sends cdata as UTF-8 bytes, or no body
            // at all when cdata is null; the other types send the text, or empty text for null.
            val requestBody = when (contentType) {
                "application/x-www-form-urlencoded" -> RequestBody.create(mediaType, "")
                "application/json" -> RequestBody.create(mediaType, cdata ?: "")
                "application/ssml+xml" -> RequestBody.create(mediaType, cdata ?: "")
                "application/octet-stream" -> cdata?.toByteArray(Charsets.UTF_8)?.let { RequestBody.create(mediaType, it) }
                else -> RequestBody.create(mediaType, cdata ?: "")
            }
            val requestBuilder = Request.Builder().url(url)
                .addHeader("Content-Type", contentType)
                .addHeader("header_key_encrypt", if (isEncrypt) "1" else "0")
                .addHeader("header_key_is_stream", "1")
            // Caller headers are added after the defaults. A caller Content-Type first removes the
            // default one so only one is sent. For each name only the value returned by
            // Headers.get, the last one, is copied.
            if ((headers?.size() ?: 0) > 0) {
                headers?.names()?.forEach { name ->
                    if (name == "Content-Type") requestBuilder.removeHeader(name)
                    headers.get(name)?.let { requestBuilder.addHeader(name, it) }
                }
            }
            // For GET, the body built above is not attached.
            if (isPost) {
                requestBody?.let { requestBuilder.post(it) }
            } else {
                requestBuilder.get()
            }
            val request = requestBuilder.build()
            val call = timeoutClient.newCall(request)
            call.enqueue(StreamCallback(
                onError,
                time0,
                url,
                request,
                onMessage
            ))
            return call
        }

        /**
         * Only dnsClient's dispatcher is touched, so calls on timeoutClient and streamClient keep
         * running.
         */
        fun cancelAllRequests() {
            try {
                dnsClient.dispatcher().cancelAll()
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
            }
        }

        /**
         * Queued and running calls sit in separate dispatcher lists, so both are scanned; tags are
         * compared with equals, and only dnsClient calls are searched.
         */
        fun cancelByTag(tag: Any) {
            try {
                val dispatcher = dnsClient.dispatcher()
                dispatcher.queuedCalls().forEach { call ->
                    if (call.request().tag() == tag) {
                        call.cancel()
                    }
                }
                dispatcher.runningCalls().forEach { call ->
                    if (call.request().tag() == tag) {
                        call.cancel()
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
            }
        }

        /**
         * Stops dnsClient's executor and evicts its pooled connections, then closes the caches of
         * all three clients; reading streamClient or timeoutClient here builds them if they were
         * never used.
         */
        @Throws(IOException::class)
        fun shutdown() {
            dnsClient.dispatcher().executorService()?.shutdown()
            dnsClient.connectionPool().evictAll()
            dnsClient.cache()?.close()
            streamClient.cache()?.close()
            timeoutClient.cache()?.close()
        }

        fun getAppFileOkHttpClient(): OkHttpClient = streamClient

        /**
         * Returns whichever client dnsClient resolves to at the moment of the call.
         */
        fun getAppOkHttpClient(): OkHttpClient = dnsClient

        /**
         * Affects only calls created afterwards; calls already built keep the client they were
         * made with.
         */
        fun setAppOkHttpClient(client: OkHttpClient) {
            appClient = client
        }

        /**
         * The local publicIp shadows the field, so this.publicIp is the cached value. The header
         * is logged for every response, and the method returns early when the header is absent or
         * unchanged.
         */
        private fun updatePublicIpFromResponse(response: Response?) {
            val publicIp = response?.headers()?.get("client-ip")
            WelderexLogApi.debug(tagValue, "[ip] url=${response?.request()?.url()} ($publicIp)")
            if (publicIp.isNullOrEmpty()) return
            if (publicIp == this.publicIp) return
            this.publicIp = publicIp
            WelderexRequestDns.instance.setPublicIp(publicIp)
        }

        /**
         * Blocking request on dnsClient that returns the raw body even for non-2xx codes, which
         * are only logged; it returns null for an empty url, a missing body or any exception.
         */
        private fun requestBytesInternal(
            url: String?,
            cdata: String?,
            isEncrypt: Boolean,
            isPost: Boolean,
            headers: Headers? = null
        ): ByteArray? {
            // Declared outside try so the finally log can report the status code, or null when no
            // response arrived.
            var response: Response? = null
            var resultSize = 0
            val timeStart = System.currentTimeMillis()
            try {
                val contentType = headers?.get("Content-Type")
                // Checked inside try so this early return still reaches the finally log with
                // timing and a zero size.
                if (url.isNullOrEmpty()) return null
                val mediaType = if (isEncrypt && !cdata.isNullOrEmpty()) {
                    "application/octet-stream"
                } else if (!isPost) {
                    "application/x-www-form-urlencoded"
                } else if (contentType.isNullOrEmpty()) {
                    "application/json"
                } else {
                    contentType
                }
                val mediaTypeValue = MediaType.parse(mediaType)
                val requestBody = when (mediaType) {
                    "application/x-www-form-urlencoded" -> RequestBody.create(mediaTypeValue, "")
                    "application/json" -> RequestBody.create(mediaTypeValue, cdata ?: "")
                    "application/ssml+xml" -> RequestBody.create(mediaTypeValue, cdata ?: "")
                    "application/octet-stream" -> cdata?.toByteArray(Charsets.UTF_8)?.let { RequestBody.create(mediaTypeValue, it) }
                    else -> RequestBody.create(mediaTypeValue, cdata ?: "")
                }
                val requestBuilder = Request.Builder().url(url)
                    .addHeader("Content-Type", mediaType)
                    .addHeader("header_key_encrypt", if (isEncrypt) "1" else "0")
                if ((headers?.size() ?: 0) > 0) {
                    headers?.names()?.forEach { name ->
                        if (name == "Content-Type") requestBuilder.removeHeader(name)
                        headers.get(name)?.let { requestBuilder.addHeader(name, it) }
                    }
                }
                if (isPost) {
                    requestBody?.let { requestBuilder.post(it) }
                } else {
                    requestBuilder.get()
                }
                val request = requestBuilder.build()
                val call = dnsClient.newCall(request)
                // execute blocks the calling thread until the headers arrive, which is why the
                // public callers are marked WorkerThread.
                response = call.execute()
                updatePublicIpFromResponse(response)
                WelderexLogApi.debug(tagValue, "request() url=$url response protocol=${response.protocol()} contentType=${response.body()?.contentType()}")
                val responseBytes = response.body()?.bytes()
                resultSize = responseBytes?.size ?: 0
                // The error body is logged as UTF-8 text inside its own try, so a logging failure
                // cannot replace the returned bytes.
                if (!response.isSuccessful()) {
                    try {
                        WelderexLogApi.error(tagValue, "requestNetData() url=$url response=${response.code()} data=${if (resultSize > 0) String(responseBytes!!, Charsets.UTF_8) else "null"}")
                    } catch (ignored: Throwable) {
                    }
                }
                return responseBytes
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
                return null
            } finally {
                // Runs on every exit, including returns from inside try and caught exceptions, so
                // each request leaves one timing line.
                WelderexLogApi.uLog("[MT] request(${System.currentTimeMillis() - timeStart}) url=$url response=${response?.code()} dataLen=${resultSize}")
            }
        }

        /**
         * Posts the bytes unchanged as octet-stream with only the encrypt flag header on
         * dnsClient; like requestBytesInternal, it returns the body even for error codes and null
         * on an empty url or an exception.
         */
        private fun postOctetStreamInternal(
            url: String?,
            cdata: ByteArray,
            isEncrypt: Boolean
        ): ByteArray? {
            var response: Response? = null
            var resultSize = 0
            val timeStart = System.currentTimeMillis()
            try {
                if (url.isNullOrEmpty()) return null
                val mediaTypeValue = MediaType.parse("application/octet-stream")
                val requestBody = RequestBody.create(mediaTypeValue, cdata)
                val requestBuilder = Request.Builder().url(url)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("header_key_encrypt", if (isEncrypt) "1" else "0")
                requestBuilder.post(requestBody)
                val request = requestBuilder.build()
                val call = dnsClient.newCall(request)
                response = call.execute()
                updatePublicIpFromResponse(response)
                WelderexLogApi.debug(tagValue, "request() url=$url response protocol=${response.protocol()} contentType=${response.body()?.contentType()}")
                val responseBytes = response.body()?.bytes()
                resultSize = responseBytes?.size ?: 0
                if (!response.isSuccessful()) {
                    try {
                        WelderexLogApi.error(tagValue, "requestNetData() url=$url response=${response.code()} data=${if (resultSize > 0) String(responseBytes!!, Charsets.UTF_8) else "null"}")
                    } catch (ignored: Throwable) {
                    }
                }
                return responseBytes
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
                return null
            } finally {
                WelderexLogApi.uLog("request(${System.currentTimeMillis() - timeStart}) url=$url response=${response?.code()} dataLen=${resultSize}")
            }
        }

        /**
         * Rec 请求
         *
         * @return result
         */
        @WorkerThread
        @Suppress("unused")
        fun requestNetData(
            url: String?,
            cdata: String,
            isEncrypt: Boolean,
            isPost: Boolean = true,
            headers: Headers? = null
        ): String? {
            // The body is decoded as UTF-8, and a null result stays null.
            val requestNetDataInternal = requestBytesInternal(url, cdata, isEncrypt, isPost, headers)
            return requestNetDataInternal?.let { String(it, Charsets.UTF_8) }.also {
                WelderexLogApi.error(tagValue, "requestNetData() url=$url \ncdata=$cdata \nresult=$it")
            }
        }

        /**
         * Rec 请求（无请求数据）
         *
         * @return result
         */
        @Deprecated("Not Recommended!")
        @WorkerThread
        @Suppress("unused")
        fun requestNetData(
            url: String?,
            isEncrypt: Boolean,
            isPost: Boolean,
            headers: Headers? = null
        ): String? {
            val requestNetDataInternal = requestBytesInternal(url, null, isEncrypt, isPost, headers)
            return requestNetDataInternal?.let { String(it, Charsets.UTF_8) }.also {
                WelderexLogApi.error(tagValue, "requestNetData() url=$url \nresult=$it")
            }
        }

        /**
         * Rec 请求 v5
         *
         * @return result
         */
        @WorkerThread
        @Suppress("unused")
        fun requestNetDataV5(
            url: String?,
            cdata: ByteArray?
        ): WelderexResponseInfo? {
            // Unlike the other blocking helpers, this path sends no encrypt flag, sets an explicit
            // Content-Length and User-Agent, and keeps the response content type alongside the
            // bytes.
            var response: Response? = null
            val timeStart = System.currentTimeMillis()
            var resultSize = 0
            try {
                // Both url and body are required; a null or empty url or a null cdata returns null
                // without a network call.
                if (url.isNullOrEmpty() || cdata == null) return null
                val mediaTypeValue = MediaType.parse("application/octet-stream")
                val requestBody = RequestBody.create(mediaTypeValue, cdata)
                val request = Request.Builder().url(url)
                    .addHeader("Content-Type", "application/octet-stream")
                    .addHeader("Content-Length", cdata.size.toString())
                    .addHeader("User-Agent", "ASRCLIENT/1.0")
                    .post(requestBody)
                    .build()
                val call = dnsClient.newCall(request)
                response = call.execute()
                updatePublicIpFromResponse(response)
                WelderexLogApi.debug(tagValue, "requestNetDataV5() url=$url \nrequest->headers=${request.headers()} \nresponse->headers=${response.headers()} protocol=${response.protocol()}")
                val body = response.body()
                val responseBytes = body?.bytes()
                resultSize = responseBytes?.size ?: 0
                // An empty body gives null before the status check, so callers see the same null
                // for a failed status, an empty reply or an exception.
                if (resultSize <= 0) return null
                if (!response.isSuccessful()) {
                    return null
                }
                // body is non-null here because resultSize is positive, which needs bytes read
                // from it.
                return WelderexResponseInfo(body!!.contentType().toString(), responseBytes)
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
                return null
            } finally {
                WelderexLogApi.uLog("requestNetDataV5(${System.currentTimeMillis() - timeStart}) url=$url req len=${cdata?.size} response=${response?.code()} rsp len=${resultSize}")
            }
        }

        /**
         * Rec 请求字节流
         *
         * @return result
         */
        @WorkerThread
        @Suppress("unused")
        fun requestNetData(
            url: String?,
            cdata: ByteArray,
            isEncrypt: Boolean = true
        ): String? {
            // Delegates to postOctetStreamInternal, so the array is sent as-is, with the encrypt
            // flag defaulting to 1.
            val requestNetDataInternal = postOctetStreamInternal(url, cdata, isEncrypt)
            return requestNetDataInternal?.let { String(it, Charsets.UTF_8) }.also {
                WelderexLogApi.error(tagValue, "requestNetData() url=$url \ncdata=$cdata \nresult=$it")
            }
        }

        /**
         * Rec 请求字节流
         *
         * @return ByteArray
         */
        @WorkerThread
        @Suppress("unused")
        fun requestNetBuffer(
            url: String?,
            cdata: String?,
            isEncrypt: Boolean,
            isPost: Boolean,
            headers: Headers? = null
        ): ByteArray? {
            // Same request as the text variant of requestNetData, but the bytes are returned
            // without decoding.
            val result = requestBytesInternal(url, cdata, isEncrypt, isPost, headers)
            WelderexLogApi.error(tagValue, "requestNetBuffer() url=$url \ncdata=$cdata \nresult size=${result?.size}")
            return result
        }

        /**
         * Rec 请求（POST 文本，结果为文本），同 requestNetData(url, cdata, isEncrypt)
         */
        @WorkerThread
        fun requestNetString(url: String?, cdata: String, isEncrypt: Boolean): String? =
            requestNetData(url, cdata, isEncrypt)

        /**
         * Rec 请求（POST 文本，结果为文本），同 requestNetData(url, cdata, isEncrypt)
         */
        @WorkerThread
        fun requestNet(url: String?, cdata: String, isEncrypt: Boolean): String? =
            requestNetData(url, cdata, isEncrypt)

        /**
         * Rec 请求（POST 字节流，结果为文本），同 requestNetData(url, cdata)
         */
        @WorkerThread
        fun requestNet(url: String?, cdata: ByteArray): String? = requestNetData(url, cdata)

        /**
         * Rec 上传（POST 字节流：长度前缀 + cdata + 文件数据），同 requestNetData(url, cdata)
         */
        @WorkerThread
        fun requestNetUpload(url: String?, cdata: ByteArray): String? = requestNetData(url, cdata)

        /**
         * Rec 请求（GET）
         *
         * @return result
         */
        @WorkerThread
        fun requestWithGetMethod(url: String?, cdata: String?, needUserRequestToken: Boolean): String? {
            // needUserRequestToken is passed as the isEncrypt flag; with isPost false, the content
            // type is form-urlencoded unless encryption with non-empty cdata selects octet-stream,
            // and no caller headers are sent.
            val requestNetDataInternal = requestBytesInternal(url, cdata, needUserRequestToken, false)
            return requestNetDataInternal?.let { String(it, Charsets.UTF_8) }.also {
                WelderexLogApi.error(tagValue, "requestWithGetMethod() url=$url \ncdata=$cdata \nresult=$it")
            }
        }

        /**
         * 当前是否有可用网络
         */
        @Suppress("DEPRECATION")
        fun isNetworkAvailable(context: Context?): Boolean {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // False when the context is null, the service is not a ConnectivityManager, or there
            // is no active network.
            return manager?.activeNetworkInfo?.isConnected == true
        }

        /**
         * 当前是否连接着 WiFi
         */
        @Suppress("DEPRECATION")
        fun isWifiAvailable(context: Context?): Boolean {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val info = manager?.activeNetworkInfo ?: return false
            // True only when the active network is connected and is of Wi-Fi type.
            return info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
        }

        /**
         * Rec 请求文件
         *
         * @return filePath
         */
        @WorkerThread
        @Suppress("unused")
        fun requestNetFile(
            url: String?,
            filePath: String?,
            isDsdJpeg: Boolean = false,
            onProgress: ((Long, Long) -> Unit)?
        ): String? {
            // Downloads url to filePath through streamClient, replacing any existing file; returns
            // filePath on success and null on bad input, an HTTP error, an empty payload or any
            // exception, each of which is logged.
            var response: Response? = null
            var totalBytes = 0L
            val timeStart = System.currentTimeMillis()
            try {
                if (url.isNullOrEmpty() || filePath.isNullOrEmpty()) {
                    WelderexLogApi.eLog("requestNetFile() failed url=$url filePath=$filePath")
                    return null
                }
                // The Range header asks for the whole resource starting at byte 0.
                val request = Request.Builder().url(url).header("Range", "bytes=0-").build()
                response = streamClient.newCall(request).execute()
                updatePublicIpFromResponse(response)
                WelderexLogApi.debug(
                    tagValue,
                    "requestNetFile() url=$url response protocol=${response.protocol()} contentType=${response.body()?.contentType()}"
                )
                if (!response.isSuccessful()) {
                    response.close()
                    throw IOException("requestNetFile() url=$url code=${response.code()} message=${response.message()}")
                }
                val body = response.body() ?: throw IOException("Response body is null")
                // isDsdJpeg reads the whole body into memory with progress, then writes it minus
                // two bytes at each end, e.g. a 1000-byte body becomes a 996-byte file; an empty
                // body returns null and leaves any existing file in place.
                if (isDsdJpeg) {
                    val throttle = ProgressThrottle()
                    val reader = ProgressBodyReader(body, FileProgressListener(throttle, onProgress))
                    val dataBuffer = reader.read()
                    val fileExists = HubUtils.isFileExists(filePath)
                    totalBytes = dataBuffer.size.toLong()
                    if (dataBuffer.size > 0) {
                        if (fileExists) {
                            HubUtils.deleteFile(filePath)
                        }
                        // drop the two leading and two trailing bytes of the payload
                        HubUtils.writeFile(filePath, dataBuffer.copyOfRange(2, dataBuffer.size - 2))
                        return filePath
                    } else {
                        return null
                    }
                } else {
                    // contentLength is -1 when the server sends none; throttled reports then carry
                    // -1 as the total, and reportFinal replaces it with the byte count.
                    totalBytes = body.contentLength()
                    val input = body.byteStream()
                    val destFile = File(filePath)
                    // The old file is deleted first and missing parent directories are created so
                    // FileOutputStream can open the path.
                    if (destFile.exists()) destFile.delete()
                    destFile.parentFile?.mkdirs()
                    var total = 0L
                    val buffer = ByteArray(8192)
                    val throttle = ProgressThrottle()
                    input.use { ins ->
                        FileOutputStream(destFile).use { os ->
                            var n: Int
                            // Each chunk is written before the progress report, so the reported
                            // count never runs ahead of the bytes written.
                            while (ins.read(buffer).also { n = it } != -1) {
                                os.write(buffer, 0, n)
                                total += n.toLong()
                                throttle.report(total, totalBytes, onProgress)
                            }
                        }
                    }
                    // Sent after both streams close, so the final report means the file is
                    // complete.
                    throttle.reportFinal(total, totalBytes, onProgress)
                    return filePath
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
                return null
            } finally {
                WelderexLogApi.uLog("requestNetFile(${System.currentTimeMillis() - timeStart})->$url filePath=$filePath isDsdJpeg=$isDsdJpeg response=${response?.code()} rsp len=${totalBytes}")
            }
        }

        /**
         * Rec 请求文件字节流
         *
         * @return ByteArray?
         */
        @WorkerThread
        @Suppress("unused")
        fun requestNetFile(
            url: String?,
            isDsdJpeg: Boolean = false,
            onProgress: ((Long, Long) -> Unit)?
        ): ByteArray? {
            // Same download as the file variant, but it returns the bytes: the trimmed buffer for
            // isDsdJpeg, otherwise the ByteArrayOutputStream contents.
            var response: Response? = null
            var totalBytes = 0L
            val timeStart = System.currentTimeMillis()
            try {
                if (url.isNullOrEmpty()) return null
                val request = Request.Builder().url(url).header("Range", "bytes=0-").build()
                response = streamClient.newCall(request).execute()
                updatePublicIpFromResponse(response)
                WelderexLogApi.debug(
                    tagValue,
                    "requestNetFile() url=$url response protocol=${response.protocol()} contentType=${response.body()?.contentType()}"
                )
                if (!response.isSuccessful()) {
                    response.close()
                    throw IOException("requestNetFile() url=$url code=${response.code()} message=${response.message()}")
                }
                val body = response.body() ?: throw IOException("Response body is null")
                if (isDsdJpeg) {
                    val reader = ProgressBodyReader(body, BufferProgressListener(ProgressThrottle(), onProgress))
                    val dataBuffer = reader.read()
                    totalBytes = dataBuffer.size.toLong()
                    if (dataBuffer.size > 0) {
                        // drop the two leading and two trailing bytes of the payload
                        return dataBuffer.copyOfRange(2, dataBuffer.size - 2)
                    } else {
                        return null
                    }
                } else {
                    totalBytes = body.contentLength()
                    val input = body.byteStream()
                    val output = ByteArrayOutputStream()
                    var total = 0L
                    val buffer = ByteArray(8192)
                    val throttle = ProgressThrottle()
                    input.use { ins ->
                        output.use { os ->
                            var n: Int
                            while (ins.read(buffer).also { n = it } != -1) {
                                os.write(buffer, 0, n)
                                total += n
                                throttle.report(total, totalBytes, onProgress)
                            }
                        }
                    }
                    throttle.reportFinal(total, totalBytes, onProgress)
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                    // after use.
                    return output.toByteArray()
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
                return null
            } finally {
                WelderexLogApi.uLog("requestNetFile(${System.currentTimeMillis() - timeStart})->$url isDsdJpeg=$isDsdJpeg response=${response?.code()} rsp len=${totalBytes}")
            }
        }

        /**
         * isJsonContent is passed as enqueueStreamRequest's isPost, so false sends a GET with no
         * body and true sends a POST.
         */
        fun streamRequestNetData(
            url: String,
            cdata: String,
            isEncrypt: Boolean,
            isJsonContent: Boolean,
            headers: Headers? = null,
            onMessage: (ByteArray) -> Unit,
            onError: (Throwable) -> Unit
        ): Call {
            WelderexLogApi.error(tagValue, "streamRequestNetData() url=$url \ncdata=$cdata")
            return enqueueStreamRequest(url, cdata, isEncrypt, isJsonContent, headers, onMessage, onError)
        }

        /**
         * Returns the milliseconds from start until the whole body is read, which includes
         * connection and request time, or -1 for an empty url, a failed status, a missing body or
         * any exception.
         */
        @WorkerThread
        fun testNetSpeed(url: String?): Long {
            val timeStart = System.currentTimeMillis()
            try {
                if (url.isNullOrEmpty()) return -1L
                val response = dnsClient
                    .newCall(Request.Builder().url(url).header("Range", "bytes=0-").build()).execute()
                updatePublicIpFromResponse(response)
                WelderexLogApi.debug(tagValue, "testNetSpeed() url=$url response protocol=${response.protocol()} contentType=${response.body()?.contentType()}")
                val body = response.body()
                if (body == null || !response.isSuccessful()) {
                    body?.close()
                    return -1L
                }
                body.byteStream().use {
                    val buffer = ByteArray(8192)
                    // read the whole body to measure the download time
                    while (it.read(buffer) != -1) {
                    }
                }
                return System.currentTimeMillis() - timeStart
            } catch (e: Exception) {
                WelderexLogApi.exception(tagValue, e)
                return -1
            }
        }

        /**
         * Blocking POST of cdata as JSON with a bearer key on timeoutClient. response_mode is
         * written into the caller's JSONObject, so that object is changed. Results go to onMessage
         * and errors to onError, and finally closes the response and logs.
         */
        @WorkerThread
        fun hdStreamRequest(
            url: String,
            apiKey: String,
            responseMode: AppRspMode,
            cdata: JSONObject,
            onMessage: (isEnd: Boolean, message: String?) -> Unit,
            onError: (Throwable) -> Unit
        ) {
            var response: Response? = null
            var resultSize = 0L
            val startTime = System.currentTimeMillis()
            try {
                cdata.put("response_mode", responseMode.value)
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $apiKey")
                    .header("Content-Type", "application/json")
                    .post(
                        RequestBody.create(MediaType.parse("application/json"), cdata.toString())
                    )
                    .build()
                response = timeoutClient.newCall(request).execute()
                WelderexLogApi.debug(
                    tagValue,
                    "hdStreamRequest() url=$url response protocol=${response.protocol()} contentType=${response.body()?.contentType()} body contentLength=${response.body()?.contentLength()}"
                )
                if (!response.isSuccessful()) {
                    try {
                        WelderexLogApi.error(tagValue, "hdStreamRequest() url=$url response=${response.code()} message=${response.message()}")
                    } catch (ignored: Throwable) {
                    }
                    onError.invoke(IOException("HTTP error ${response.code()}"))
                    return
                }
                // Streaming mode reads the body line by line as server-sent events; e.g. the line
                // data: {"event":"text_chunk","data":{"text":"Hi"}} gives onMessage(false, "Hi").
                // After the body ends, one call with isEnd true and a null message marks
                // completion.
                if (responseMode == AppRspMode.RESPONSE_MODE_STREAMING) {
                    val reader = response.body()?.source()
                    if (reader == null) {
                        WelderexLogApi.error(tagValue, "hdStreamRequest() url=$url response=${response.code()} Empty response body")
                        onError.invoke(IOException("Empty response body"))
                        return
                    }
                    // Used only for logging; it is the declared length, -1 when the server sends
                    // none.
                    resultSize = response.body()?.contentLength() ?: 0L
                    while (!reader.exhausted()) {
                        val line = reader.readUtf8Line() ?: continue
                        if (line.startsWith("data:")) {
                            val text = line.removePrefix("data:").trim()
                            // A JSON parse failure on such a line throws out of the loop into the
                            // outer catch, ending the stream with onError and no final isEnd call.
                            if (text.contains("text_chunk")) {
                                JSONObject(text).optJSONObject("data")?.optString("text")?.takeIf {
                                    it.isNotEmpty()
                                }?.let { onMessage.invoke(false, it) }
                            }
                        }
                    }
                    onMessage.invoke(true, null)
                } else {
                    // Blocking mode reports data.outputs.result once with isEnd true, after
                    // removing code fences and json line markers, e.g. ```json\n{"a":1}``` becomes
                    // {"a":1}. The value is null when data or outputs is missing and empty when
                    // result is missing, and a null body produces no callback at all.
                    val data = response.body()?.bytes()
                    resultSize = data?.size?.toLong() ?: 0
                    data?.let {
                        var sData: String? = null
                        val cleanContent = try {
                            sData = String(it, Charsets.UTF_8)
                            JSONObject(sData).optJSONObject("data")?.optJSONObject("outputs")?.optString("result")
                                ?.replace("```", "")?.replace("json\n", "")
                        } catch (e: Exception) {
                            // Invalid JSON sends the raw text through onError and returns; finally
                            // still closes the response.
                            onError.invoke(IOException("Response Data error sdata=$sData"))
                            return
                        }
                        onMessage.invoke(true, cleanContent)
                    }
                }
            } catch (e: Exception) {
                onError.invoke(e)
            } finally {
                response?.close()
                WelderexLogApi.uLog("hdStreamRequest(${System.currentTimeMillis() - startTime}) url=$url response=${response?.code()} dataLen=${resultSize}")
            }
        }

    }

    /**
     * Callback for enqueueStreamRequest; request is kept so the ts query parameter can be read for
     * each block.
     */
    private class StreamCallback(
        private val onError: ((Throwable) -> Unit),
        private val startTime: Long,
        private val url: String,
        private val request: Request,
        private val onData: (ByteArray) -> Unit
    ) : Callback {
        /**
         * A cancelled call is only logged, so a caller that cancels gets no onError.
         */
        override fun onFailure(call: Call, e: IOException) {
            if (call.isCanceled()) {
                WelderexLogApi.iLog("[agent] requestStream() canceled by user")
            } else {
                WelderexLogApi.exception(tagValue, e, "[agent] requestStream() onFailure")
                onError.invoke(e)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every exit, including the early returns and caught
            // errors.
            response.use { r ->
                WelderexLogApi.uLog("[agent] requestStream(${System.currentTimeMillis() - startTime}) url=$url response=${r.code()}")
                if (!r.isSuccessful()) {
                    WelderexLogApi.eLog("[agent] requestStream() failed code=${r.code()}")
                    onError.invoke(IOException("Unexpected code $r"))
                    return
                }
                val body = r.body()?.byteStream()
                if (body == null) {
                    onError.invoke(IOException("Response body is null"))
                    return
                }
                try {
                    // each block: 4 magic bytes, 2 bytes big-endian length, then the encrypted content
                    val header = ByteArray(6)
                    // A missing ts parameter gives a null token, which is passed on unchanged.
                    val token = request.url().queryParameter("ts")
                    val expected = "haid".toByteArray(Charsets.UTF_8)
                    WelderexLogApi.debug(tagValue, "requestStream() onReady()")
                    // Cancellation is checked only between blocks; a block already started is read
                    // to its end or until a read fails.
                    while (!call.isCanceled()) {
                        var read = 0
                        // Reads loop because read may return fewer bytes than asked for; end of
                        // stream before any header byte is a normal finish, but inside a header it
                        // is an error.
                        while (read < header.size) {
                            val n = body.read(header, read, header.size - read)
                            if (n == -1) {
                                if (read != 0)
                                    throw IOException("[agent] requestStream() Unexpected end of stream while reading header")
                                WelderexLogApi.debug(tagValue, "requestStream() onComplete()")
                                return
                            }
                            read += n
                        }
                        // The first four header bytes must equal the UTF-8 bytes of haid, or the
                        // whole stream is aborted.
                        var magicOk = true
                        for (i in 0 until 4) {
                            if (header[i] != expected[i]) {
                                magicOk = false; break
                            }
                        }
                        if (!magicOk) {
                            val message = "[agent] requestStream() url=$url block magic mismatch."
                            WelderexLogApi.eLog(message)
                            throw IOException(message)
                        }
                        // Unsigned big-endian length, so bytes 0x01 0x00 give 256 and the largest
                        // block is 65535 bytes; only zero can fail the check below.
                        val contentLength = ((header[4].toInt() and 0xFF) shl 8) or (header[5].toInt() and 0xFF)
                        if (contentLength <= 0) {
                            val message = "[agent] requestStream() invalid contentLength=$contentLength, abort"
                            WelderexLogApi.eLog(message)
                            throw IOException(message)
                        }
                        val content = ByteArray(contentLength)
                        var contentRead = 0
                        while (contentRead < contentLength) {
                            val n = body.read(content, contentRead, contentLength - contentRead)
                            if (n == -1) throw IOException("[agent] requestStream() Unexpected end of stream while reading content")
                            contentRead += n
                        }
                        // The block, the apk id and the token go to AppNcNativeApi.a, and only a
                        // non-null result reaches onData; a null result skips that block.
                        AppNcNativeApi.a(content, AppRequestNativeApi.getApkId(), token)?.let(onData)
                    }
                } catch (e: Exception) {
                    // Errors caused by cancelling, recognised by the call state or the Canceled
                    // message, are logged and not reported to onError.
                    if (call.isCanceled() || "Canceled" == e.message) {
                        WelderexLogApi.iLog("[agent] requestStream() loop canceled")
                    } else {
                        WelderexLogApi.exception(tagValue, e, "[agent] requestStream() read error")
                        onError.invoke(e)
                    }
                }
            }
        }
    }
}
