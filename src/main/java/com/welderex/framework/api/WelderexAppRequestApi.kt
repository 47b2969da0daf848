/*
 * Exposes the app's network, download, ordering, AI and device calls as functions on one companion
 * object. Most of them forward their arguments unchanged to AppRequestApi, DownloadManager or
 * WelderexRequestClient. The four reified jsonBean functions carry the real logic. Each builds a
 * JSON request from the logged-in user, the client id, common params and a caller lambda, sends
 * it, parses the reply with Moshi and returns a bean. Instead of null they return a state -17 bean
 * when there is no client id, no protocol consent, no reply, a parse failure, a caught exception
 * or a state -1 reply. A state -1 reply also recalibrates the server time. jsonBeanRequest sends
 * through requestServerData, which adds a call-limit check and records urls that produced a
 * result.
 */
package com.welderex.framework.api

import android.content.Context
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppPushChannel
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.GenCouponBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import okhttp3.Headers
import welderex.hub.DownloadListener
import welderex.hub.DownloadManager
import welderex.hub.R
import org.apache.commons.lang3.ArrayUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The class holds no state and every entry point sits in the companion, so callers use
 * WelderexAppRequestApi.name(...) without an instance.
 */
class WelderexAppRequestApi {


    /**
     * The reified functions here are public inline, so their bodies are copied into each caller
     * and may only touch public members such as AppRequestApi.tag. Narrowing the visibility of
     * anything they use breaks every call site.
     */
    companion object {


        /**
         * The coupon defaults to null, so auth() with no argument reaches reportGrant(null). The
         * List overload below is picked only when a List<String> is passed.
         */
        fun auth(
            coupon: String? = null
        ) = AppRequestApi.reportGrant(coupon)

        /**
         * Passes the grant list to reportList as is. An empty list is forwarded rather than
         * rejected.
         */
        fun auth(
            grants: List<String>
        ) = AppRequestApi.reportList(grants)

        // Request data as a byte array
        fun byteArrayRequest(
            domain: String?, api: String?, customCid: Boolean, customUid: Boolean, customHeaders: Headers? = null
        ) = AppRequestApi.requestBuffer(domain, api, customCid, customUid, customHeaders)

        // Request Method For Server Post Data With Domain And Api
        fun byteArrayRequest(
            domain: String,
            api: String,
            params: ((JSONObject) -> Unit)? = null
        ) = AppRequestApi.requestBytesByDomain(domain, api, params)

        // Request Method For Server Post Data
        fun byteArrayRequest(
            url: String,
            params: ((JSONObject) -> Unit)? = null
        ) = AppRequestApi.requestByteArray(url, params)

        /**
         * With two strings and no lambda this overload wins over the url one, because the second
         * parameter there must be a function.
         */
        fun stringRequest(
            domain: String,
            api: String,
            params: ((JSONObject) -> Unit)? = null
        ) = AppRequestApi.requestStringByDomain(domain, api, params)

        /**
         * The url is used as given. Building from a domain and api is left to the overload above.
         */
        fun stringRequest(
            url: String,
            params: ((JSONObject) -> Unit)? = null
        ) = AppRequestApi.requestString(url, params)

        /**
         * Takes a nullable String cdata, so a null second argument selects this overload over the
         * ByteArray one.
         */
        fun stringRequest(
            url: String,
            cdata: String?,
            customCid: Boolean
        ) = AppRequestApi.requestString(url, cdata, customCid)

        /**
         * Binary cdata goes to requestNetBytes. The String-cdata overload with five parameters
         * goes to requestNetText instead.
         */
        fun stringRequest(
            api: String?,
            cdata: ByteArray,
            customCid: Boolean
        ) = AppRequestApi.requestNetBytes(api, cdata, customCid)

        /**
         * customHeaders defaults to null, so callers may omit it and pass only the two flags.
         */
        fun stringRequest(
            api: String?,
            cdata: String,
            customCid: Boolean,
            customUid: Boolean,
            customHeaders: Headers? = null
        ) = AppRequestApi.requestNetText(api, cdata, customCid, customUid, customHeaders)

        /**
         * With a path the download is written to that file; the overload without a path goes to
         * requestNetFileBytes instead.
         */
        fun downloadFileRequest(
            url: String?,
            path: String?,
            progress: ((Long, Long) -> Unit)? = null,
            forceDownload: Boolean = false
        ) = AppRequestApi.downloadNetFile(url, path, progress, forceDownload)

        /**
         * Both downloadFileRequest overloads accept a nullable second argument. A bare null there
         * matches both path and progress, so the call does not compile unless the argument is
         * named.
         */
        fun downloadFileRequest(
            url: String?,
            progress: ((Long, Long) -> Unit)? = null,
            forceDownload: Boolean = false
        ) = AppRequestApi.requestNetFileBytes(url, progress, forceDownload)

        // T=[com.welderex.framework.repo.network.pojo.AppBaseRequestBean]
        inline fun <reified T> jsonBeanDataUploadRequest(
            domain: String,
            api: String,
            body: ByteArray?,
            noinline params: ((JSONObject) -> Unit)? = null
        ): T {
            // T must extend AppBaseRequestBean and have a public no-argument constructor. Every
            // failure path ends in newInstance() and a cast that run after the catch block, so a T
            // without them throws to the caller instead of producing the state -17 result.
            // buildUrlWithDtype also runs before the try, so its exceptions reach the caller.
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            // Everything from here to the catch is guarded, so errors in building the request,
            // sending it or reading the reply are logged and end in the -17 fallback below.
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanDataUploadRequest() T::class.java=${T::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // A null body means nothing is sent and the caller gets a state -17 bean with the
                // request_failed text.
                if (body == null) {
                    return AppBaseRequestBean(-17, AppBaseApplication.application.getString(R.string.request_failed)) as T
                }
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                // Identity fields are added only for a real login. A null user, an empty uid or
                // the uid "0" sends the request with no uid, auth or mob keys.
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                // nothing is sent before a client id has been assigned
                val cid = AppRequestApi.requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    // The common params are written before the caller's lambda runs. Because
                    // JSONObject.put replaces an existing key, the lambda can override any common
                    // or identity value.
                    AppUrlHelper.putCommonParams(cdataJson)
                    params?.invoke(cdataJson)
                    // result stays null on every branch that does not reach a parsed reply, which
                    // routes the call to the fallback.
                    var result: T? = null
                    // Without consent nothing goes over the network and the method ends in the -17
                    // fallback. A null url from buildUrlWithDtype has the same outcome.
                    if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                    } else if (url != null) {
                        val cdata = cdataJson.toString()
                        // Only the character count is logged, not the JSON, so user identity
                        // fields stay out of the log.
                        WelderexLogApi.info(AppRequestApi.tag, "content\uff1a[${cdata.length} chars]")
                        // length prefix, then the json data, then the raw body
                        val cdataBytes = cdata.toByteArray()
                        // The prefix uses the UTF-8 byte count, not the logged character count.
                        // For example, {"a":"中"} is 9 characters but 11 bytes. A 100-byte body
                        // then gives intToBytes(11), 11 JSON bytes and 100 body bytes, in that
                        // order.
                        val uploadData = ArrayUtils.addAll(
                            ArrayUtils.addAll(AppRequestApi.intToBytes(cdataBytes.size), *cdataBytes),
                            *body
                        )
                        // The lambda sends to the requestUrl it is handed, not the captured url,
                        // and sends the same uploadData array however many times the wrapper calls
                        // it.
                        val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                            WelderexRequestClient.requestNetData(requestUrl, uploadData)
                        }
                        // A null or empty reply skips parsing and leaves result null.
                        if (!sdata.isNullOrEmpty()) {
                            // runCatching keeps a malformed reply from throwing. With nullSafe, a
                            // literal JSON null also yields null and leads to the fallback.
                            val parseResult = runCatching {
                                WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(sdata)
                            }
                            parseResult.exceptionOrNull()?.let {
                                WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${T::class.java}")
                            }
                            result = parseResult.getOrNull()
                        }
                    }
                    // A parsed object that is not an AppBaseRequestBean becomes null here and goes
                    // to the fallback, where the later cast throws.
                    val resultBean = result as? AppBaseRequestBean
                    if (resultBean != null) {
                        // Every state except -1 is returned untouched, including server-side error
                        // states, so callers must inspect state themselves.
                        if (resultBean.state != -1) {
                            return result as T
                        }
                        // state -1: the local clock is off, calibrate it with the server time
                        WelderexAppEnvApi.servertime = resultBean.servertime?.toLongOrNull() ?: 0L
                        // The reply is not resent after calibration and control falls through to
                        // the -17 fallback. A servertime of "1700000000" stores 1700000000L, while
                        // a null or non-numeric value stores 0.
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                // The exception is logged here and not rethrown.
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            // Reflection builds a fresh T each time, so the returned bean is never shared between
            // calls.
            val fallback = T::class.java.newInstance()
            val fallbackBean = fallback as AppBaseRequestBean
            // -17 is the one state every local failure path here reports, which is what tells
            // callers that no server answer was used.
            fallbackBean.state = -17
            fallbackBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            return fallback
        }

        // T=[com.welderex.framework.repo.network.pojo.AppBaseRequestBean]
        inline fun <reified T> jsonBeanDataUploadRequest(
            url: String,
            body: ByteArray?,
            noinline params: ((JSONObject) -> Unit)? = null
        ): T {
            // This follows the same flow as the domain overload, but the url is given directly, so
            // there is no buildUrlWithDtype step or null check. The same constraints on T apply.
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanDataUploadRequest() T::class.java=${T::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // As in the domain overload, a missing body returns the failure state without
                // calling requestClientId.
                if (body == null) {
                    return AppBaseRequestBean(-17, AppBaseApplication.application.getString(R.string.request_failed)) as T
                }
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                // The same identity rule applies: a uid of "0" or an empty uid counts as not
                // logged in.
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                // nothing is sent before a client id has been assigned
                val cid = AppRequestApi.requestClientId()
                // An empty client id skips sending and ends in the fallback.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    params?.invoke(cdataJson)
                    var result: T? = null
                    // The url is a non-null parameter here, so protocol consent is the only gate
                    // before the payload is built.
                    if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                    } else {
                        val cdata = cdataJson.toString()
                        WelderexLogApi.info(AppRequestApi.tag, "content\uff1a[${cdata.length} chars]")
                        // length prefix, then the json data, then the raw body
                        val cdataBytes = cdata.toByteArray()
                        // The payload layout must match the domain overload byte for byte:
                        // intToBytes of the JSON byte length, the JSON bytes, then the body.
                        val uploadData = ArrayUtils.addAll(
                            ArrayUtils.addAll(AppRequestApi.intToBytes(cdataBytes.size), *cdataBytes),
                            *body
                        )
                        // The given url goes to requestWithTimeCalibration unchanged. No dtype or
                        // timestamp is added by this method.
                        val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                            WelderexRequestClient.requestNetData(requestUrl, uploadData)
                        }
                        // An empty reply and a parse error both leave result null and produce the
                        // same -17 bean.
                        if (!sdata.isNullOrEmpty()) {
                            val parseResult = runCatching {
                                WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(sdata)
                            }
                            parseResult.exceptionOrNull()?.let {
                                WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${T::class.java}")
                            }
                            result = parseResult.getOrNull()
                        }
                    }
                    // A state -1 reply is handled as in the domain overload: servertime is updated
                    // and the caller still gets -17.
                    val resultBean = result as? AppBaseRequestBean
                    if (resultBean != null) {
                        if (resultBean.state != -1) {
                            return result as T
                        }
                        // state -1: the local clock is off, calibrate it with the server time
                        WelderexAppEnvApi.servertime = resultBean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                // Only exceptions raised inside the try reach this log. The newInstance and cast
                // below run outside it.
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            // A T without a public no-argument constructor makes this line throw to the caller.
            val fallback = T::class.java.newInstance()
            val fallbackBean = fallback as AppBaseRequestBean
            fallbackBean.state = -17
            fallbackBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            return fallback
        }

        // T=[com.welderex.framework.repo.network.pojo.AppBaseRequestBean]
        inline fun <reified T> jsonBeanRequest(
            domain: String,
            api: String,
            noinline params: ((JSONObject) -> Unit)? = null
        ): T {
            // The identity, client id and param handling match the upload variant. Here the JSON
            // string is the whole request and goes through requestServerData, which also applies
            // the call-limit check. buildUrlWithDtype runs outside the try.
            val url = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.getTs())
            // Unlike the upload variants there is no body check, so a request is attempted
            // whenever a client id exists.
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanRequest() T::class.java=${T::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                // Anonymous requests, meaning uid null, empty or "0", still carry cid and the
                // common params.
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                // nothing is sent before a client id has been assigned
                val cid = AppRequestApi.requestClientId()
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    params?.invoke(cdataJson)
                    // requestServerData returns null when the url is null or empty, the call limit
                    // refuses it, consent is missing or the reply is unusable. All of these reach
                    // the fallback.
                    val result = requestServerData<T>(cdataJson.toString(), url)
                    val resultBean = result as? AppBaseRequestBean
                    if (resultBean != null) {
                        // A -1 state is the one server answer converted into a local failure,
                        // because the bean is treated as a clock-skew signal.
                        if (resultBean.state != -1) {
                            return result as T
                        }
                        // state -1: the local clock is off, calibrate it with the server time
                        WelderexAppEnvApi.servertime = resultBean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            // When T is not an AppBaseRequestBean subtype, the cast on the next line throws
            // ClassCastException outside the try.
            val fallback = T::class.java.newInstance()
            val fallbackBean = fallback as AppBaseRequestBean
            fallbackBean.state = -17
            fallbackBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            return fallback
        }

        // T=[com.welderex.framework.repo.network.pojo.AppBaseRequestBean]
        inline fun <reified T> jsonBeanRequest(
            url: String,
            noinline params: ((JSONObject) -> Unit)? = null
        ): T {
            // The url form of jsonBeanRequest has nothing outside the try, so every failure before
            // the fallback is caught and logged.
            try {
                WelderexLogApi.debug(
                    AppRequestApi.tag,
                    "jsonBeanRequest() T::class.java=${T::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdataJson.put("uid", loginUserInfo.uid)
                    cdataJson.put("auth", loginUserInfo.auth)
                    cdataJson.put("mob", loginUserInfo.mobile)
                }
                // nothing is sent before a client id has been assigned
                val cid = AppRequestApi.requestClientId()
                // Without a client id no request is made and no call-limit check runs.
                if (!cid.isNullOrEmpty()) {
                    cdataJson.put("cid", cid)
                    AppUrlHelper.putCommonParams(cdataJson)
                    params?.invoke(cdataJson)
                    // An empty url is rejected inside requestServerData and ends here as a null
                    // result.
                    val result = requestServerData<T>(cdataJson.toString(), url)
                    val resultBean = result as? AppBaseRequestBean
                    if (resultBean != null) {
                        if (resultBean.state != -1) {
                            return result as T
                        }
                        // state -1: the local clock is off, calibrate it with the server time
                        WelderexAppEnvApi.servertime = resultBean.servertime?.toLongOrNull() ?: 0L
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(AppRequestApi.tag, e)
            }
            // The fallback's msg comes from the application's string resources, so
            // AppBaseApplication.application must be set before any failing call.
            val fallback = T::class.java.newInstance()
            val fallbackBean = fallback as AppBaseRequestBean
            fallbackBean.state = -17
            fallbackBean.msg = AppBaseApplication.application.getString(R.string.request_failed)
            return fallback
        }

        /**
         * Returns T? rather than a failure bean. A null means the url was empty, the call limit
         * refused it, consent was missing, the reply was empty or parsing failed.
         */
        inline fun <reified T> requestServerData(
            cdata: String,
            url: String?
        ): T? {
            var result: T? = null
            // A null or empty url returns null at once, with no limit check and nothing recorded.
            if (!url.isNullOrEmpty()) {
                // The call-limit check runs before the consent check, so a limited url logs the
                // free-limit warning even without consent.
                if (!AppRequestApi.onApiCallLimitedCheck(url)) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                } else {
                    // The branch is chosen by the reified type. ByteArray gets the raw buffer,
                    // String gets the reply text, and any other type is parsed with Moshi.
                    if (T::class.java == ByteArray::class.java) {
                        // The ByteArray path calls requestNetBuffer directly, without
                        // requestWithTimeCalibration, so it is attempted only once.
                        result = WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as T?
                    } else {
                        // Text and bean replies go through the time-calibration wrapper. The
                        // lambda sends to the url the wrapper passes in.
                        val sdata = AppRequestApi.requestWithTimeCalibration(url) { requestUrl ->
                            WelderexRequestClient.requestNetData(requestUrl, cdata, true)
                        }
                        if (!sdata.isNullOrEmpty()) {
                            // For T = String the reply is returned as is, with no JSON parsing.
                            if (T::class.java == String::class.java) {
                                result = sdata as T?
                            } else {
                                // Parse errors are already captured by runCatching, so this catch
                                // only sees exceptions thrown outside that block, such as from the
                                // logging call.
                                try {
                                    val parseResult = runCatching {
                                        WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(sdata)
                                    }
                                    parseResult.exceptionOrNull()?.let {
                                        WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=$sdata type=${T::class.java}")
                                    }
                                    result = parseResult.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog(AppRequestApi.tag + "->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(AppRequestApi.tag, e)
                                }
                            }
                        }
                    }
                    // Any non-null result is recorded, including a parsed bean with state -1 that
                    // jsonBeanRequest later treats as a failure.
                    if (result != null) {
                        AppRequestApi.recordRequest(url)
                    }
                }
            }
            return result
        }

        /**
         * mailNum is an Int count, and all four values go to placeMallOrder unchanged.
         */
        fun orderForGoods(
            goodsId: String,
            mailNum: Int,
            addressId: String,
            ctype: String
        ) = AppRequestApi.placeMallOrder(goodsId, mailNum, addressId, ctype)

        /**
         * A null orderId is forwarded as is.
         */
        fun cancelOrder(orderId: String?) = AppRequestApi.requestOrder(orderId)

        /**
         * Requests downloading a file from a given URL and saves it to the specified file path.
         *
         * @param url The URL of the file to be downloaded.
         * @param destFile The destination file where the downloaded data will be saved.
         * @param  listener A listener to track the progress of the download.
         */
        fun startWelderexFileDownloadAsync(
            url: String,
            destFile: File,
            listener: DownloadListener
        ) = AppRequestApi.downloadFile(url, destFile, listener)

        /**
         * Kept only for compatibility, since the async download function above is the listed
         * replacement.
         */
        @Deprecated(
            "This download method is slow. Please replace it with 'startWelderexFileDownloadAsync' for better performance.",
            replaceWith = ReplaceWith("startWelderexFileDownloadAsync()"))
        /**
         * Returns the Boolean from DownloadManager.startDownload and defaults both flags to false.
         */
        fun startDownload(
            downloadID: String?,
            desHostPath: String?,
            isXzUrl: Boolean = false,
            isRetryDownload: Boolean = false,
            netApi: String? = null,
            domain: String? = null
        ): Boolean {
            return DownloadManager.startDownload(
                downloadID,
                desHostPath,
                isXzUrl,
                isRetryDownload,
                netApi,
                domain
            )
        }

        /**
         * Called with no argument it forwards null to cancelDownload.
         */
        fun cancleDownload(url: String? = null) = DownloadManager.cancelDownload(url)

        /**
         * The answer comes from DownloadManager's queue, not from the async file download path.
         */
        fun isInDownloadQueue(url: String?) = DownloadManager.isInQueue(url)

        /**
         * Both positions default to 1000 and fileName to null. The installAction lambda's Boolean
         * return passes back to DownloadManager.
         */
        fun registerDownloadProgressUpdate(
            startPos: Long = 1000,
            endPos: Long = 1000,
            fileName: String? = null,
            downloadProgressCallback: (url: String, progress: Int) -> Unit,
            installAction: (url: String) -> Boolean
        ) = DownloadManager.registerProgressUpdate(
            startPos,
            endPos,
            fileName,
            downloadProgressCallback,
            installAction
        )

        /**
         * Takes no argument, so it pairs with the single registration made by
         * registerDownloadProgressUpdate.
         */
        fun unregisterDownloadProgressUpdate() = DownloadManager.unregisterProgressUpdate()

        /**
         * A null Context is forwarded, and handling it is up to WelderexRequestClient.
         */
        fun isWifiAvailable(context: Context?) = WelderexRequestClient.isWifiAvailable(context)

        fun isNetworkAvailable(context: Context?) =
            WelderexRequestClient.isNetworkAvailable(context)

        /**
         * The stream callback is nullable and goes to AppRequestApi.combineUpdate unchanged.
         */
        fun combineUpdate(
            gtype: String,
            responseStream: ((String?, String, Boolean) -> Unit)?
        )=AppRequestApi.combineUpdate(gtype, responseStream)

        /**
         * Being suspend, it must be called from a coroutine. Whatever pricePage2 returns is
         * dropped, so callers get Unit.
         */
        suspend fun getPricePageResource(
            sType:String,
            degreeList:List<String>?
        ) {
            AppRequestApi.pricePage2(sType, degreeList)
        }

        /**
         * vodInfo and vod take identical arguments and differ only in the AppRequestApi function
         * they reach.
         */
        fun vodInfo(
            vid:String?,
            domain:String?,
            da:String?,
            videoIndex:String?
        )=AppRequestApi.requestVodInfo(vid, domain, da, videoIndex)

        fun vod(
            vid: String?,
            domain: String?,
            da: String?,
            videoIndex: String?
        )= AppRequestApi.requestVodData(vid, domain, da, videoIndex)

        // 内部方法
        internal fun uploadLogData(
            content: String?
        )=AppRequestApi.uploadLogData(content)

        /**
         * Takes no arguments and returns requestAppUpdate's result.
         */
        fun update()=AppRequestApi.requestAppUpdate()

        /**
         * did defaults to null, so devices() and devices(null) behave the same.
         */
        fun devices(did:String?=null) =AppRequestApi.requestDevices(did)

        fun deviceAuth()=AppRequestApi.requestDeviceAuth()

        /**
         * The refresh flag passes straight through to getAliyunToken.
         */
        fun initAliyunToken(refresh:Boolean)=AppRequestApi.getAliyunToken(refresh)

        /**
         * fileBuffer, dtype and fileIdx reach uploadFile in the same order as declared.
         */
        fun uploadFileRequest(postTxtHls:Boolean,fileBuffer:ByteArray,dtype:String,fileIdx:Int)=AppRequestApi.uploadFile(postTxtHls, fileBuffer, dtype, fileIdx)

        /**
         * isGet is required, while nid and exp default to null.
         */
        fun experience(isGet:Boolean,nid:String?=null,exp:String?=null)=AppRequestApi.experience(isGet, nid, exp)

        /**
         * subject_id may be omitted, but grade is required.
         */
        fun checkInCampUpdateGrade(
            subject_id:String?=null,
            grade:String
        )=AppRequestApi.checkInCampUpdateGrade(subject_id, grade)

        fun checkInCampRequestRegisterData(
            subject_id:String?=null
        )=AppRequestApi.checkInCampRequestRegisterData(subject_id)

        /**
         * time is an Int and username defaults to null.
         */
        fun checkInCampClockIn(
            username:String?=null,
            time:Int
        )=AppRequestApi.checkInCampClockIn(username, time)

        /**
         * The call goes to receiptDataNotify2. Only receiptData and payCtype are non-null here.
         */
        fun receiptDataNotify(
            payCtype:String,
            orderId:String?,
            fromOrderIds:List<String>?,
            orderReceiptInfo:String?,
            receiptData:String
        )=AppRequestApi.receiptDataNotify2(payCtype, orderId, fromOrderIds, orderReceiptInfo, receiptData)

        /**
         * The oaid must be non-null at this level.
         */
        fun clientAscribe(
            oaid:String
        )=AppRequestApi.clientAscribe(oaid)

        /**
         * The strokes string is sent to requestHcrData and the result returned.
         */
        fun getWordByStrokes(
            strokes:String
        )=AppRequestApi.requestHcrData(strokes)

        /**
         * Both prompt and imagePath may be null and reach getPromotionPersonalData2.
         */
        fun getPromotionPersonalData(
            prompt:String?,
            imagePath:String?
        )=AppRequestApi.getPromotionPersonalData2(prompt, imagePath)

        /**
         * complete and params default to null. The agent workflow value selects which agent
         * requestAgent calls.
         */
        fun aiStreamRequest(
            isStream:Boolean,
            agent:AppUrlConstant.AppAgentWorkflow,
            prompt:String,
            onMessage:(Boolean, String?, String?) -> Unit,
            onError:(Throwable) -> Unit,
            complete:((stop:()->Unit)->Unit)? = null,
            params:((JSONObject) -> Unit)? = null
        )=AppRequestApi.requestAgent(isStream, agent, prompt, onMessage, onError, complete, params)

        /**
         * Streaming is on by default here and off by default in grammarPointRequest below.
         */
        fun streamGrammarAnalysisRequest(
            isStream:Boolean=true,
            sentence:String,
            onMessage:(Boolean, String?, String?) -> Unit,
            onError:(Throwable) -> Unit
        )=AppRequestApi.requestGrammarAnalysis(isStream, sentence, onMessage, onError)

        fun grammarPointRequest(
            isStream:Boolean = false,
            sentence:String,
            onMessage:(Boolean, String?, String?) -> Unit,
            onError:(Throwable) -> Unit
        )=AppRequestApi.requestGrammarPoints(isStream, sentence, onMessage, onError)

        /**
         * Streaming defaults to true, and replies arrive through onMessage with errors through
         * onError.
         */
        fun streamTranslationRequest(
            isStream:Boolean=true,
            sentence:String,
            onMessage:(Boolean, String?, String?) -> Unit,
            onError:(Throwable) -> Unit
        )=AppRequestApi.requestTranslate(isStream, sentence, onMessage, onError)

        /**
         * Both values default to null, so feedback() with no arguments is valid.
         */
        fun feedback(
            problemList:String?=null,
            ordersId:Long?=null
        )=AppRequestApi.sendFeedback(problemList, ordersId)

        /**
         * When omitted, curTime is 1800000L and is passed as readCachedString's second argument.
         */
        fun getCachedResponseData(
            requestCacheKey:String,
            curTime:Long=1800000L
        ) = AppRequestApi.readCachedString(requestCacheKey, curTime)

        /**
         * Stores responseData under requestCacheKey for getCachedResponseData to read back.
         */
        fun cacheResponseData(
            requestCacheKey: String,
            responseData: String
        ) = AppRequestApi.cacheResponse(requestCacheKey, responseData)

        /**
         * The JSONArray is forwarded as the same object, not a copy made here.
         */
        fun uploadAppStatisticData(
            labelData: JSONArray
        ) = AppRequestApi.sendLabelData(labelData)

        /**
         * acList entries may themselves be null, and isAuth has three states: true, false or null.
         */
        fun genCoupon(
            nid:String,
            grant:String,
            title:String? = null,
            acList: MutableList<GenCouponBean?>? = null,
            isAuth:Boolean? = null
        ) = AppRequestApi.genCoupon2(nid, grant, title, acList, isAuth)

        /**
         * This overload takes a single grant, and the one below takes a list. The remaining
         * parameters match in name, type and default.
         */
        fun order(
            grant: String,
            ctype: String,
            billing: String? = null,
            timeStamp: Boolean? = null,
            acList: JSONArray? = null,
            isAuth: Boolean = false,
            body: String? = null,
            total: String? = null,
            curCountryType: String? = null,
        ) = AppRequestApi.placeOrder(grant, ctype, billing, timeStamp, acList, isAuth, body, total, curCountryType)

        /**
         * The list form goes to placeOrderForGrants instead of placeOrder.
         */
        fun order(
            grants:List<String>,
            ctype:String,
            billing:String? =null,
            timeStamp:Boolean?=null,
            acList:JSONArray? =null,
            isAuth:Boolean=false,
            body:String? =null,
            total:String? =null,
            curCountryType:String? =null,
        ) = AppRequestApi.placeOrderForGrants(grants, ctype, billing, timeStamp, acList, isAuth, body, total, curCountryType)

        /**
         * vol defaults to null, while prompt is required.
         */
        fun ttsInfo(
            prompt: String,
            vol: String? = null
        ) = AppRequestApi.getTtsAudio(prompt, vol)

        /**
         * translationCategoryType defaults to false, and the call goes to translate3.
         */
        fun translateInfo(
            prompt: String?,
            translationCategoryType: Boolean = false
        ) = AppRequestApi.translate3(prompt, translationCategoryType)

        /**
         * The ts string and a nullable buffer reach requestAsr unchanged.
         */
        fun asrReq(
            asrMode: String,
            baseBuffer: ByteArray?,
            ts: String
        ) = AppRequestApi.requestAsr(asrMode, baseBuffer, ts)

        /**
         * This is the two-argument requestNetData. The deprecated request() below reaches a
         * four-argument form.
         */
        fun requestNetDataV5(
            url: String?,
            buffer: ByteArray?
        ) = AppRequestApi.requestNetData(url, buffer)

        /**
         * Takes no arguments and returns appDataSync's result.
         */
        fun appDataSync() = AppRequestApi.appDataSync()

        /**
         * The same requestClientId the jsonBean functions use. An empty result there makes each of
         * them return -17 without sending.
         */
        fun getCid() = AppRequestApi.requestClientId()

        /**
         * Both the channel type and the params map default to null.
         */
        fun getWebSocketUri(
            ctype: String? = null,
            params: HashMap<String, String>? = null
        ) = AppRequestApi.getWebSocketWss(ctype, params)

        /**
         * Forwards to updateLocalDns with no arguments.
         */
        fun dns() = AppRequestApi.updateLocalDns()

        // refresh Token
        fun reLoginWithReNew(
            token: String,
            uid: String,
            auth: String
        ) = AppRequestApi.renew(token, uid, auth)

        /**
         * request ReNew
         */
        fun renew() = AppRequestApi.renew()

        /**
         * Kept for existing callers. No replacement is named.
         */
        @Deprecated(
            message = "ClearText Request Not Recommended!",
            replaceWith = ReplaceWith("nothing"))
        fun request(url: String, isRetry: Boolean, md: Boolean): String? {
            // The fourth argument is always null from this entry point.
            return AppRequestApi.requestNetData(url, isRetry, md, null)
        }

        /**
         * The flag defaults to false.
         */
        fun priceDetails(
            timeStampBool: Boolean = false
        ) = AppRequestApi.priceDetails(timeStampBool)

        /**
         * Takes no arguments and forwards to uploadUserLabel.
         */
        fun uploadUserLabel() = AppRequestApi.uploadUserLabel()

        /**
         * The trackId must be non-null at this level.
         */
        fun uploadClientAttribution(
            trackId: String
        ) = AppRequestApi.uploadClientAttribution(trackId)

        /**
         * A null token is forwarded together with the channel enum.
         */
        fun uploadPushToken(
            token: String?,
            pushChannel: AppPushChannel
        ) = AppRequestApi.uploadPushToken(token, pushChannel)
    }
}
