package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AppResources
import welderex.hub.CharsetHolder
import welderex.hub.RequestCacheEntry
import org.apache.commons.lang3.ArrayUtils
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * app 内网络请求作用类
 */
class AppRequestApi {

    companion object {

        /**
         * If simpleName returns null, the tag falls back to an empty string.
         */
        val tag: String by lazy { AppRequestApi::class.simpleName ?: "" }

        private val requestCache: ConcurrentHashMap<String, RequestCacheEntry> = ConcurrentHashMap()

        /**
         * Posts the session and common parameters to url and parses the reply as T. A bean is
         * returned as is unless its state is -1. Every other outcome, including the rate-limit
         * check failing, privacy consent missing, an empty url, an empty client id or an empty
         * reply, ends in a fresh T with state -17 and the request_failed message.
         */
        inline fun <reified T> requestJsonBean(
            url: String, registerListener: ((JSONObject?) -> Unit)? = null
        ): T? {
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanRequest() T::class.java=${T::class.java}"
                            + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // 获取关联的登陆用户账号信息
                val userLoginInfo = WelderexAppAccountApi.loginUserInfo
                // 1、拼接网络请求的参数
                val content = JSONObject()
                userLoginInfo?.let {
                    // A uid of "0" counts as not logged in. In that case uid, auth and mob are all
                    // left out, so the request goes out anonymous.
                    if (!it.uid.isNullOrEmpty() && it.uid != "0") {
                        content.put("uid", it.uid)
                        content.put("auth", it.auth)
                        content.put("mob", it.mobile)
                    }
                }
                // 唯一客户端id
                val clientId = requestClientId
                // Without a client id no request is sent at all, and the caller gets the -17
                // fallback.
                if (!clientId.isNullOrEmpty()) {
                    content.put("cid", clientId)
                    // 添加通用参数
                    AppUrlHelper.addCommonParams(content)
                    // 外部参数注册
                    registerListener?.invoke(content)
                    val cdata = content.toString()
                    // Request and response both go through the client's encrypt/decrypt path.
                    val useEncrypt2DecryptForServerData = true
                    // 回调请求 url 接口 json 数据
                    val jsonObj: T? = if (url.isNotEmpty()) {
                        // A request that is refused here is not recorded. Only a non-null result
                        // calls recordRequest, so failed calls do not count against the limit.
                        if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            // Byte-array requests use the buffer call directly and skip
                            // requestWithTimeCalibration.
                            val result: T? = if (T::class.java == ByteArray::class.java) {
                                WelderexRequestClient.requestNetBuffer(
                                    url,
                                    cdata,
                                    useEncrypt2DecryptForServerData,
                                    true
                                ) as? T
                            } else {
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
                                                // Parse errors are caught here, logged together with
                                                // the raw reply, and turned into null.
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
                                                val logCdata = JSONObject(cdata).apply {
                                                    // The auth token is masked before the request body
                                                    // is logged. The masking works on a copy, so cdata
                                                    // as sent is unchanged.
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
                            // Only a non-null result is recorded. A parse failure or an empty
                            // reply leaves the record untouched.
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
            // T must extend AppBaseRequestBean and have a no-argument constructor. This fallback
            // runs outside the try, so a failing newInstance() or cast propagates to the caller.
            val defaultBean = T::class.java.newInstance()
            (defaultBean as AppBaseRequestBean).apply {
                state = -17
                msg = AppBaseApplication.instance.getString(AppResources.StringResIds.request_failed)
            }
            return defaultBean
        }

        /**
         * This is the upload variant of requestJsonBean. It has no rate-limit check and records
         * nothing, and the reply is always parsed with Moshi as T.
         */
        inline fun <reified T> uploadJsonBean(
            url: String, fileBytes: ByteArray?,
            registerListener: ((JSONObject?) -> Unit)? = null
        ): T? {
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=${T::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // 上传的二进制文件数据
                if (fileBytes == null) {
                    // With reified T, this cast is checked at run time. It succeeds only when T is
                    // AppBaseRequestBean itself. For a subclass it throws, the catch below logs
                    // it, and the -17 fallback bean is built instead.
                    return AppBaseRequestBean(
                        -17, AppBaseApplication.instance.getString(
                            AppResources.StringResIds.request_failed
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
                val clientId = requestClientId
                if (!clientId.isNullOrEmpty()) {
                    content.put("cid", clientId)
                    // 添加通用参数
                    AppUrlHelper.addCommonParams(content)
                    // 外部参数注册
                    registerListener?.invoke(content)

                    // 请求结果返回
                    val jsonObj: T? = if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        // [content内容 + bytes数组]添加
                        val contentInfo = content.toString()
                        // The content is parsed into a separate object so the auth mask never
                        // reaches the bytes that are posted.
                        val logContent = JSONObject(contentInfo).apply {
                            if (has("auth")) put("auth", "***")
                        }
                        WelderexLogApi.info(tag, "content：[$logContent]")
                        // The length prefix counts UTF-16 characters, not encoded bytes. The two
                        // match only while every character encodes to one byte. For example,
                        // {"cid":"a"} is 11 characters, so the prefix holds 11, followed by those
                        // 11 bytes and then the file bytes.
                        val contentInfoLengthBytes = intToBytes(contentInfo.length)
                        val contentInfoBytes =
                            contentInfo.toByteArray(CharsetHolder.defaultCharset).copyOf()
                        // [content字符串长度 + content内容 + bytes数组]添加
                        val bytes = ArrayUtils.addAll(contentInfoLengthBytes, contentInfoBytes)
                        // The server splits the body as [length prefix][content JSON][file bytes],
                        // so this order must not change.
                        val postBytes = ArrayUtils.addAll(bytes, fileBytes.copyOf())
                        val jsonStr = requestWithTimeCalibration(url) { requestUrl ->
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
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }

                    (jsonObj as? AppBaseRequestBean)?.let { bean ->
                        if (bean.state != -1) {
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
            val defaultBean = T::class.java.newInstance()
            (defaultBean as AppBaseRequestBean).apply {
                state = -17
                msg = AppBaseApplication.instance.getString(AppResources.StringResIds.request_failed)
            }
            return defaultBean
        }

        inline fun <reified T> uploadJsonBeanByApi(
            domain: String, api: String, fileBytes: ByteArray?,
            registerListener: ((JSONObject?) -> Unit)? = null
        ): T? {
            // The URL is built before the try, so an exception here reaches the caller. A null
            // urlPath makes the run block yield null, which leads to the -17 fallback.
            val urlPath = AppUrlHelper.buildUrlWithDtype(domain, api, WelderexAppEnvApi.ts)
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=${T::class.java}" +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // 上传的二进制文件数据
                if (fileBytes == null) {
                    return AppBaseRequestBean(
                        -17, AppBaseApplication.instance.getString(
                            AppResources.StringResIds.request_failed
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
                val clientId = requestClientId
                if (!clientId.isNullOrEmpty()) {
                    content.put("cid", clientId)
                    // 添加通用参数
                    AppUrlHelper.addCommonParams(content)
                    // 外部参数注册
                    registerListener?.invoke(content)

                    val jsonObj: T? = if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        urlPath?.run {
                            // [content内容 + bytes数组]添加
                            val contentInfo = content.toString()
                            val logContent = JSONObject(contentInfo).apply {
                                if (has("auth")) put("auth", "***")
                            }
                            WelderexLogApi.info(tag, "content：[$logContent]")
                            val contentInfoLengthBytes = intToBytes(contentInfo.length)
                            val contentInfoBytes =
                                contentInfo.toByteArray(CharsetHolder.defaultCharset).copyOf()
                            // [content字符串长度 + content内容 + bytes数组]添加
                            val bytes = ArrayUtils.addAll(contentInfoLengthBytes, contentInfoBytes)
                            val postBytes = ArrayUtils.addAll(bytes, fileBytes.copyOf())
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
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$urlPath")
                        null
                    }

                    (jsonObj as? AppBaseRequestBean)?.let { bean ->
                        if (bean.state != -1) {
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
            val defaultBean = T::class.java.newInstance()
            (defaultBean as AppBaseRequestBean).apply {
                state = -17
                msg = AppBaseApplication.instance.getString(AppResources.StringResIds.request_failed)
            }
            return defaultBean
        }
    }

}
