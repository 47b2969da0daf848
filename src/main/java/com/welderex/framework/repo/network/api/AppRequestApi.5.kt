package com.welderex.framework.repo.network.api

import android.annotation.SuppressLint
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.DeviceAuthRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.CharsetHolder
import welderex.hub.AppResources
import welderex.hub.KeyPreferenceDelegate
import welderex.hub.PreferenceDelegate
import welderex.hub.RequestCacheEntry
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.lang3.ArrayUtils
import org.json.JSONObject

class AppRequestApi {

    companion object {

        private const val requestTag = "request"

        val classTagValue: String by lazy { classNameSimpleValue(requestTag) }

        private val requestCache = ConcurrentHashMap<String, RequestCacheEntry>()

        /**
         * 硬件设备请求授权激活
         */
        @SuppressLint("MissingPermission")
        fun requestDeviceAuth(): DeviceAuthRequestBean {

            return try {
                val sn = WelderexAppEnvApi.getDeviceSn()
                val snParams: (JSONObject) -> Unit = { it.put("sn", sn) }
                val url = AppRequestParams.buildUrl("passport.", "hw_activate.php?", WelderexAppEnvApi.getTs())
                var authRequestBean: DeviceAuthRequestBean? = null
                try {
                    WelderexLogApi.debug(
                        classTagValue,
                        "jsonBeanRequest() T::class.java=${DeviceAuthRequestBean::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null) {
                        // A uid of "0" counts as not logged in, so no uid, auth or mob is sent.
                        if (loginUserInfo.uid.isNullOrEmpty().not() && loginUserInfo.uid != "0") {
                            cdataJson.put("uid", loginUserInfo.uid)
                            cdataJson.put("auth", loginUserInfo.auth)
                            cdataJson.put("mob", loginUserInfo.mobile)
                        }
                    }
                    val cid = getClientId()
                    // Without a client id no request is made, and the result falls through to
                    // state -17.
                    if (cid.isNullOrEmpty().not()) {
                        cdataJson.put("cid", cid)
                        AppRequestParams.appendCommonParams(cdataJson)
                        snParams(cdataJson)
                        val response = requestServerData2<DeviceAuthRequestBean>(cdataJson.toString(), url, true)
                        val baseRequestBean: AppBaseRequestBean? = response as? AppBaseRequestBean
                        if (baseRequestBean != null) {
                            // On state -1 authRequestBean stays null, so the caller gets the -17
                            // fallback after the clock is recalibrated.
                            if (baseRequestBean.state != -1) {
                                authRequestBean = response
                            } else {
                                // 本地时间异常，按服务器时间校准
                                val time = baseRequestBean.servertime
                                // An absent or unparsable servertime stores 0L.
                                WelderexAppEnvApi.setServertime(time?.toLongOrNull() ?: 0L)
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            }
                        }
                    }
                } catch (exception: Exception) {
                    WelderexLogApi.exception(classTagValue, exception)
                }

                val authenticationBean =
                    authRequestBean ?: DeviceAuthRequestBean().apply {
                        // An unread default state would otherwise not match any branch below, so
                        // -17 routes it to the failure message.
                        state = -17
                        msg = AppBaseApplication.instance.getString(AppResources.StringResIds.request_failed)
                    }

                // 授权激活成功，保存数据
                when {
                    // This branch must stay ahead of "state > 0", which would otherwise also catch
                    // state 1 and wipe the keys it saves.
                    authenticationBean.state == 1 -> {
                        PreferenceDelegate.put(1, "1102", authenticationBean.pubkey ?: "")
                        PreferenceDelegate.put(1, "1103", authenticationBean.hdbkey ?: "")
                        authenticationBean.deviceAuthTime = WelderexAppEnvApi.getServertime()
                        PreferenceDelegate.put(1, "1104", authenticationBean.deviceAuthTime)
                        PreferenceDelegate.put(1, "1105", sn)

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

                    authenticationBean.state > 0 -> {
                        if (authenticationBean.msg.isNullOrEmpty()) {
                            // "1104" is 0 only when no activation time has ever been stored, so 0
                            // is read as "never activated".
                            val lastDeviceAuthTime: Long by PreferenceDelegate(1, "1104", 0L)
                            authenticationBean.msg = AppBaseApplication.instance.getString(
                                if (lastDeviceAuthTime == 0L)
                                    AppResources.StringResIds.device_not_activated
                                else
                                    AppResources.StringResIds.device_auth_failed
                            )
                        }
                        // Writing -1 to "1104" makes later reads non-zero. The first failure on a
                        // never-activated device shows device_not_activated, and every failure
                        // after this shows device_auth_failed.
                        PreferenceDelegate.put(1, "1102", "")
                        PreferenceDelegate.put(1, "1103", "")
                        PreferenceDelegate.put(1, "1104", -1L)
                    }

                    // -17 is the local marker for "no usable response". It covers an empty cid, a
                    // null or non-AppBaseRequestBean response, the state -1 time case, and an
                    // exception inside the inner try.
                    authenticationBean.state == -17 -> {
                        val lastDeviceAuthTime: Long by PreferenceDelegate(1, "1104", 0L)
                        authenticationBean.msg = AppBaseApplication.instance.getString(
                            if (lastDeviceAuthTime == 0L)
                                AppResources.StringResIds.device_not_activated
                            else
                                AppResources.StringResIds.device_auth_failed
                        )
                    }
                }
                authenticationBean
            } catch (exception: Exception) {
                // Only failures outside the inner try reach here, including errors in the saving
                // steps above. The result always carries device_auth_failed, whatever "1104"
                // holds.
                WelderexLogApi.exception(classTagValue, exception)
                val tmp = DeviceAuthRequestBean()
                tmp.apply {
                    state = -17
                    msg = AppBaseApplication.instance.getString(AppResources.StringResIds.device_auth_failed)
                }
            } finally {
                // 记录本次授权请求的零点时间
                KeyPreferenceDelegate.put("00595", WelderexAppEnvApi.getZeroTime())
            }
        }

        /**
         * 服务请求数据
         * @param cdata 请求参数(Json格式)
         * @param url 放API路径
         * @return 应答数据
         */
        inline fun <reified T : Any> requestServerData2(cdata: String, url: String?, offlineRequest: Boolean): T? {

            var response: T? = null
            if (!url.isNullOrEmpty()) {
                // The limit check comes before the privacy check, so a limited url returns null
                // without the protocol warning.
                if (isRequestAllowed(url).not()) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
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
                        response = buffer as? T
                    } else {
                        val sdata: String?
                        sdata = requestWithTimeCalibration(url) {
                            WelderexRequestClient.requestNet(it, cdata, offlineRequest)
                        }
                        if (sdata.isNullOrEmpty().not()) {
                            // A String target receives the raw body without JSON parsing.
                            if (T::class.java == String::class.java) {
                                response = sdata as? T
                            } else {
                                try {
                                    if (sdata.isNullOrEmpty().not()) {
                                        val result = runCatching {
                                            // Parse errors are logged and give null rather than
                                            // being thrown to the caller.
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
                    // Only a non-null response is recorded against the url's call limit, so failed
                    // or unparsed calls don't count.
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
            var response: T? = null

            if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                // Only null is rejected here. An empty url is still sent.
                if (url == null) return response
                val content = cdata.toString()
                WelderexLogApi.info(classTagValue, "content：[$content]")
                // The body is a length prefix from intToBytes(content.length), then the JSON text
                // bytes, then the file bytes. The receiver splits the JSON from the file using
                // that prefix. For a 10-char JSON string, the JSON occupies the bytes after the
                // prefix and the file follows.
                val content7 = intToBytes(content.length)                  //前缀存储内容长度
                val text = content.toByteArray(CharsetHolder.requestCharset)
                val length: ByteArray = ArrayUtils.addAll(
                    ArrayUtils.addAll(
                        content7,
                        *text
                    ), *fileBuffer
                )

                // Upload has no call-limit check and records nothing, unlike requestServerData2.
                val sdata = requestWithTimeCalibration(url) { WelderexRequestClient.requestNet(it, length) }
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
            } else {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
            }
            return response
        }
    }


}
