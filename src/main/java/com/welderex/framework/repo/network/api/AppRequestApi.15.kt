package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppPushChannel
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.UploadRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.welderex.request.pojo.WelderexResponseInfo
import welderex.hub.ApiCallLimitInfo
import welderex.hub.AppResources
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.lang3.ArrayUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upload and report calls with the same request envelope. Each call sends uid/auth/mob only for a
 * logged-in user, and always needs a client id. On failure it returns a bean with state -17 and
 * does not throw.
 */
class AppRequestApi {
    companion object {
        /**
         * 上传文件
         *
         * @param isImageType       文件类型，当值为ture 为图片，为false 为音频
         * @param fileBuffer        需要上传的文件
         * @return                  服务器响应的J SON 进行解析后的 UploadBean 对象
         */
        fun uploadFile(isImageType: Boolean, fileBuffer: ByteArray, dtype: String, businessCode: Int): UploadRequestBean {
            // The image flag only selects the endpoint. The body layout is the same for both.
            val urlApi = if (isImageType) "uploadimg.php?" else "uploadaudio.php?"
            val tempJsonParams = UploadFileParams(isImageType, businessCode, fileBuffer, dtype)
            val url = AppUrlHelper.buildUrl("uc.", urlApi, WelderexAppEnvApi.ts)
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=" +
                        UploadRequestBean::class.java.toString() + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val appAccountInfo: AppAccountInfo? = WelderexAppAccountApi.loginUserInfo
                val tempJSONObj = JSONObject()
                if (appAccountInfo != null) {
                    // A uid of "0" counts as logged out, so the request goes out anonymously with
                    // no uid, auth or mob.
                    if (!appAccountInfo.uid.isNullOrEmpty() && appAccountInfo.uid != "0") {
                        tempJSONObj.put("uid", appAccountInfo.uid)
                        tempJSONObj.put("auth", appAccountInfo.auth)
                        tempJSONObj.put("mob", appAccountInfo.mobile)
                    }
                }

                val clientId = requestClientId()
                // Without a client id nothing is sent and the method falls through to the state
                // -17 bean.
                if (!clientId.isNullOrEmpty()) {
                    tempJSONObj.put("cid", clientId)
                    AppUrlHelper.putCommonParams(tempJSONObj)
                    // The upload params are applied after the common params, so a matching key
                    // replaces the common value.
                    tempJsonParams.invoke(tempJSONObj)
                    val agreeWelderexProtocol = WelderexAppEnvApi.isAgreeWelderexProtocol
                    val result: UploadRequestBean? = if (!agreeWelderexProtocol) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=${url}")
                        null
                    } else if (url != null) {
                        val content = tempJSONObj.toString()
                        // Only a parsed copy has auth masked. The content that is sent keeps the
                        // real token.
                        WelderexLogApi.info(tag, "content：[" + JSONObject(content).apply { if (has("auth")) put("auth", "***") } + "]")
                        //请求体：内容长度 + JSON 内容 + 文件数据
                        val beginBytes = intToBytes(content.length)
                        val bodyBytes = content.toByteArray(Charsets.UTF_8)
                        val requestBytes = ArrayUtils.addAll(ArrayUtils.addAll(beginBytes, *bodyBytes), *fileBuffer)
                        val dataJsonStr = requestWithTimeCalibration(url, UploadSdata(requestBytes))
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
                        // State -1 marks a rejected local clock. Its servertime is stored for
                        // later calibration, and the caller still gets the -17 bean.
                        if (result.state != -1) {
                            return result
                        }
                        // A missing or non-numeric servertime stores 0.
                        WelderexAppEnvApi.servertime = (result.servertime?:"0").toLongOrNull()?:0
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            // This is outside the try, so a missing no-arg constructor throws to the caller.
            val tempJsonBeanData = UploadRequestBean::class.java.newInstance()
            val requestBean = tempJsonBeanData as AppBaseRequestBean
            requestBean.state = -17
            requestBean.msg = AppBaseApplication.appContext.getString(AppResources.StringResIds.requestFailed)
            return tempJsonBeanData
        }

        /**
         * A null or empty list returns false and sends no request.
         */
        fun reportList(siteList:List<String>?):Boolean{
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
            // A null or empty grant falls back to the stored app grant.
            val tempGrant = if(grant.isNullOrEmpty()){
                WelderexAppEnvApi.appGrant
            }else{
                grant
            }
            val arrayValue = JSONArray()
            arrayValue.put(tempGrant)

            return verifyGrant(arrayValue)
        }

        /**
         * Only state == 1 counts as success. An empty token fails before any request.
         */
        fun uploadPushToken2(token:String?, pushChannel:AppPushChannel):Boolean{
            val tempPipe = pushChannel.pipe
            if(token.isNullOrEmpty()){
                WelderexLogApi.nLog("uploadPushToken() failed token=${token} pipe=${tempPipe}")
                return false
            }
            val tempJsonParams = TokenPipeParams(token, tempPipe)
            val url = AppUrlHelper.buildUrl("uc.", "pushtoken.php?", WelderexAppEnvApi.ts)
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
                    } else if (!isRequestAllowed(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=${url}")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                        val responseBean: AppBaseRequestBean? = if (AppBaseRequestBean::class.java == ByteArray::class.java) {
                            val dataBuffer = WelderexRequestClient.requestNetBuffer(url, content, true, true)
                            dataBuffer as? AppBaseRequestBean
                        } else {
                            val dataJsonStr = requestWithTimeCalibration(url, RequestSdata(content, true))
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
                            // Same clock handling as the upload: servertime is stored and the
                            // result counts as failure.
                            WelderexAppEnvApi.servertime = (result.servertime?:"0").toLongOrNull()?:0
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(tag, e)
            }
            // With no accepted result, the -17 bean makes the check below false.
            val dataBean = requestResult ?: AppBaseRequestBean::class.java.newInstance().also {
                it.state = -17
                it.msg = AppBaseApplication.appContext.getString(AppResources.StringResIds.requestFailed)
            }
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
            if(logData.isNullOrEmpty()){
                return false
            }
            // Logs are dropped, not queued, until the app is ready.
            if (!AppBaseApplication.isAppReady) {
                return false
            }
            try{
                val clientId = requestClientId()
                if(clientId.isNullOrEmpty()){
                    return false
                }
                val url = AppUrlHelper.buildUrl("log.", "clientlog.php?", WelderexAppEnvApi.ts)
                // The log body is the raw UTF-8 data, with no length prefix or account envelope.
                val responseBytes = requestNetBytes(url, logData.toByteArray(Charsets.UTF_8), true)
                if(responseBytes != null){
                    val dataObj = try{
                        JSONObject(responseBytes)
                    }catch (e:Exception){
                        WelderexLogApi.exception(tag, e)
                        null
                    }
                    // An unparsable response leaves state null, which returns false like any other
                    // non-1 state.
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
            val clientId = requestClientId()
            if(clientId.isNullOrEmpty() || data == null){
                return null
            }
            // The endpoint path is built from asrMode. For example, "stream" gives "api/stream?".
            val url = AppUrlHelper.buildClientUrl("asr.", String.format("api/%s?", asrMode), WelderexAppEnvApi.clientId!!, ts)
            return requestNetData(url!!, data)
        }

        /**
         * The tag is resolved once, on first use.
         */
        private val lazyValue: Lazy<String> = lazy { AppRequestApi::class.java.simpleName }
        @JvmStatic val tag: String by lazyValue

        /**
         * Per-url call history, shared across threads.
         */
        private val requestCache:ConcurrentHashMap<String, ApiCallLimitInfo> = ConcurrentHashMap()

        /**
         * reified makes T::class.java usable for parsing and for building the fallback. T should
         * be AppBaseRequestBean or a subclass with a no-arg constructor. Otherwise the cast at the
         * end throws to the caller, since it is outside the try.
         */
        inline fun <reified T> requestTyped(domain:String, api:String, data:ByteArray?, paramsSetting:((JSONObject)->Unit)?):T{
            val tempUrl = AppUrlHelper.buildUrl(domain, api, WelderexAppEnvApi.ts)
            try {
                WelderexLogApi.debug(
                    tag, "jsonBeanDataUploadRequest() T::class.java=" +
                        T::class.java.toString() + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                // With null data nothing is sent. For a subclass T, the checked `as T` fails
                // inside the try and is logged. Execution then reaches the newInstance fallback,
                // so the caller still gets a T with state -17.
                if(data == null) {
                    //数据已为空，终止执行
                    val tempJsonBeanData: T = AppBaseRequestBean(
                        -17,
                        AppBaseApplication.appContext.getString(AppResources.StringResIds.requestFailed)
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
                    val agreeWelderexProtocol = WelderexAppEnvApi.isAgreeWelderexProtocol
                    val result: T? = if(!agreeWelderexProtocol){
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=${tempUrl}")
                        null
                    }else if(tempUrl != null){
                        val content = tempJSONObj.toString()
                        WelderexLogApi.info(tag, "content：[" + JSONObject(content).apply { if (has("auth")) put("auth", "***") } + "]")
                        //请求体：内容长度 + JSON 内容 + 上传数据
                        val beginBytes = intToBytes(content.length)
                        val bodyBytes = content.toByteArray(Charsets.UTF_8)
                        val uploadBytes = ArrayUtils.addAll(beginBytes, *bodyBytes)
                        val requestBytes = ArrayUtils.addAll(uploadBytes, *data)

                        val dataJsonStr = requestWithTimeCalibration(tempUrl, UploadSdata(requestBytes))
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
                            // Any state other than -1 is returned as is, including server errors.
                            // Callers must check state themselves.
                            return result as T
                        }
                        // A clock rejection stores servertime and falls through to the -17
                        // fallback.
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
            requestBean.msg = AppBaseApplication.appContext.getString(AppResources.StringResIds.requestFailed)

            return tempJsonBeanData
        }
    }
}
