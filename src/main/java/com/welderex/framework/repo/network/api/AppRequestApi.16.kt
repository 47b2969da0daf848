package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppUserLabelInfo
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.JsonProvider
import welderex.hub.R
import welderex.hub.RequestCacheEntry
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.lang3.ArrayUtils
import org.json.JSONObject

class AppRequestApi {

    companion object {

        val tag: String by lazy { AppRequestApi::class.java.simpleName }

        private val requestCache = ConcurrentHashMap<String, RequestCacheEntry>()

        /**
         * 上传用户标签
         */
        fun uploadUserLabel2() {
            try {
                var test = WelderexAppEnvApi.userTagData
                WelderexLogApi.debug(tag, "uploadUserLabel() userTagData=$test")

                val userTagData =
                    JsonProvider.getDefault().gson().fromJson(test, AppUserLabelInfo::class.java)

                // The raw string is checked again after parsing because Gson returns null for
                // empty input. Both cases end the upload before any request.
                if (test.isNullOrEmpty() || userTagData == null) {
                    WelderexLogApi.eLog("uploadUserLabel() failed userTagData is null")
                    return
                }

                // Stored before the request, so it is kept even if the upload fails.
                WelderexAppEnvApi.appEntryYear = userTagData.entryOfYear

                val params = UserLabelInfoParams(userTagData)

                val url = AppUrlHelper.combineUrl("uc.", "ui_collection.php?", WelderexAppEnvApi.ts)
                try {
                    WelderexLogApi.debug(
                        tag,
                        "jsonBeanRequest() T::class.java=${AppBaseRequestBean::class.java}" +
                                " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    // A uid of "0" counts as logged out, and then uid, auth and mob are all left
                    // out.
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val cid = getCid()
                    // Without a cid nothing is sent and the method falls through.
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        // Common params go in before the caller's block, so the block can override
                        // them.
                        AppUrlHelper.appendCommonParams(cdataJson)
                        params.invoke(cdataJson)
                        val cdata = cdataJson.toString()
                        // Gates run in order: empty url, call limit, protocol consent. Only the
                        // last one performs the request.
                        val result: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = executeRequest(url) { fullUrl ->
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
                            // Only a response that parses to a bean is recorded against the call
                            // limit.
                            if (bean != null) {
                                AppRequestApi.recordApiCall(url)
                            }
                            bean
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }

                        if (result != null) {
                            // Any state other than -1 ends the upload here. Only -1 goes on to the
                            // clock calibration.
                            if (result.state != -1) {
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
                bean.msg = AppBaseApplication.instance().getString(R.string.network_error)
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
            try {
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
                    AppUrlHelper.appendCommonParams(cdataJson)
                    zm?.invoke(cdataJson)
                    val cdata = cdataJson.toString()
                    // Same gate order as the JSON request: empty url, call limit, protocol
                    // consent.
                    val result: ByteArray? = if (url.isEmpty()) {
                        null
                    } else if (!onApiCallLimitedCheck(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        // The url is passed unchanged here, not through executeRequest.
                        val bytes = WelderexRequestClient.requestNetBuffer(url, cdata, true, true)
                        if (bytes != null) {
                            // Any non-null buffer is recorded, even an empty or error body.
                            AppRequestApi.recordApiCall(url)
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

            // Returned when there is no cid or when an exception was caught.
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
            try {
                WelderexLogApi.debug(
                    tag,
                    "jsonBeanDataUploadRequest() T::class.java=${T::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // Without a data block nothing is sent; the -17 bean is returned at once.
                if (bs == null) {
                    return AppBaseRequestBean(-17, AppBaseApplication.instance().getString(R.string.network_error)) as T
                }
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                val cdata = JSONObject()
                if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                    cdata.put("uid", loginUserInfo.uid)
                    cdata.put("auth", loginUserInfo.auth)
                    cdata.put("mob", loginUserInfo.mobile)
                }
                val cid = getCid()
                if (!cid.isNullOrEmpty()) {
                    cdata.put("cid", cid)
                    AppUrlHelper.appendCommonParams(cdata)
                    zm?.invoke(cdata)
                    val result: T? = if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    } else {
                        val content = cdata.toString()
                        WelderexLogApi.info(tag, "content\uff1a[$content]")
                        // The header is given content.length, the UTF-16 char count, while the
                        // body carries UTF-8 bytes; the two agree only when the JSON is pure
                        // ASCII.
                        val lengthHeader = buildLengthHeader(content.length)
                        val bytes = content.toByteArray(Charsets.UTF_8)
                        // Body layout is length header, then the JSON bytes, then bs. For example,
                        // 40 ASCII chars of JSON and 1000 data bytes give header + 40 + 1000
                        // bytes.
                        val body = ArrayUtils.addAll(ArrayUtils.addAll(lengthHeader, *bytes), *bs)
                        val sdata = executeRequest(url) { fullUrl ->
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

                    // A result that is not an AppBaseRequestBean, or a null parse, falls through
                    // to the -17 failure bean.
                    if (result is AppBaseRequestBean) {
                        // State -1 marks a rejected local clock. Any other state, error codes
                        // included, is returned as is.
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
            // Reached on every failure path. T must be an AppBaseRequestBean subclass with a
            // no-arg constructor. This line is outside the try, so its exceptions reach the caller
            // as declared by @Throws.
            val bean = T::class.java.newInstance() as AppBaseRequestBean
            bean.state = -17
            bean.msg = AppBaseApplication.instance().getString(R.string.network_error)
            return bean as T
        }

        fun requestVodData(mid: String?, host: String?, streamKey: String?, status: String?): String? {
            // mid and streamKey may be null; host and status are required.
            if (host.isNullOrEmpty() || status.isNullOrEmpty()) {
                return null
            }

            return requestStringByDomain("cms.", "vod.php?", VideoKeyParams(host, status, streamKey, mid))
        }
    }
}
