package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppStringApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppTtsInfo
import com.welderex.framework.repo.network.pojo.WebSocketWssInfo
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.HttpHeaders
import welderex.hub.R
import org.json.JSONObject
import java.io.File
import java.util.HashMap

    class AppRequestApi {

        companion object {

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
            // The cache key uses the trimmed prompt, so prompts that differ only in outer
            // whitespace share one file. A null style and an empty style also give the same key.
            val fileName = WelderexAppStringApi.getMD5String(prompt.trim() + (style ?: ""))!!
            val audioFile = File(AppBaseApplication.getContext().cacheDir, fileName)
            var audioPath = audioFile.absolutePath
            // Optimization: Check disk cache first to avoid unnecessary network overhead.
            if (WelderexAppFileApi.isFileExist(audioPath)) {
                val ttsInfo = AppTtsInfo()
                ttsInfo.state = 1
                ttsInfo.audioTtsPath = audioPath
                return ttsInfo
            }

            val ppLf: (JSONObject) -> Unit = { cdataJson ->
                cdataJson.put("prompt", prompt)
                cdataJson.put("style", style)
            }
            val ppUrl = AppUrlHelper.genV1Url("cms.","getazureAudiotoken.php?", WelderexAppEnvApi.ts)
            val ttsInfo: AppTtsInfo = run {
                try {
                    WelderexLogApi.debug(
                        getTag(),
                        "jsonBeanRequest() T::class.java=${AppTtsInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    // Credentials are added only for a logged-in user whose uid is non-empty and
                    // not "0". Otherwise the request goes out without uid, auth or mob.
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdataJson.put("uid", loginUserInfo.uid)
                        cdataJson.put("auth", loginUserInfo.auth)
                        cdataJson.put("mob", loginUserInfo.mobile)
                    }
                    val cid = getCid()
                    // Without a cid no request is made, and the call ends in the -17 failure
                    // below.
                    if (!cid.isNullOrEmpty()) {
                        cdataJson.put("cid", cid)
                        AppUrlHelper.fillCommonParams(cdataJson)
                        // This runs after fillCommonParams, so prompt and style overwrite any
                        // common parameter with the same name.
                        ppLf(cdataJson)
                        val cdata = cdataJson.toString()
                        // The checks run in order: empty URL, then call limit, then protocol
                        // consent. Any of them yields null, which becomes the -17 failure.
                        val result: AppTtsInfo? = if (ppUrl.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(ppUrl)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$ppUrl")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                            val sdata = executeRequest(ppUrl) { requestUrl ->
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
                                    WelderexLogApi.eLog("${getTag()}->requestServerData() url=$ppUrl sdata=$sdata")
                                    WelderexLogApi.exception(getTag(), e)
                                    null
                                }
                            }
                            // A call is recorded against the limit only when the response parsed.
                            // Empty or unparsable replies are not counted.
                            if (parsed != null) {
                                recordApiCall(ppUrl)
                            }
                            parsed
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$ppUrl")
                            null
                        }
                        if (result != null) {
                            // State -1 updates the server time but is not retried. It still falls
                            // through to the -17 failure. A missing or non-numeric servertime is
                            // passed as 0.
                            if (result.state != -1) {
                                return@run result
                            }
                            // State -1: local clock is off, calibrate with the server time
                            WelderexAppEnvApi.setServertime(result.servertime?.toLongOrNull() ?: 0L)
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$ppUrl).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(getTag(), e)
                }
                // This is reached after any exception, a missing cid, a null result or state -1.
                // newInstance needs AppTtsInfo to have a public no-arg constructor.
                val failedInfo = AppTtsInfo::class.java.newInstance()
                failedInfo.state = -17
                failedInfo.msg = AppBaseApplication.getContext().getString(R.string.request_failed)
                failedInfo
            }
            if (ttsInfo.isSuccess) {
                val saveTo = ttsInfo.audioconfig?.url
                // Audio is downloaded only for a successful result that carries a non-empty
                // audioconfig URL. A null header value is sent as an empty string, and a null body
                // as "".
                if (!saveTo.isNullOrEmpty()) {
                    val headersBuilder = HttpHeaders.Builder()
                    ttsInfo.audioconfig!!.header?.forEach { (name:String, value:String?) ->
                        headersBuilder.add(name, value ?: "")
                    }
                    val headers = headersBuilder.build()
                    val data = requestBuffer(
                        ttsInfo.audioconfig!!.url!!,
                        ttsInfo.audioconfig!!.data ?: "",
                        false,
                        true,
                        headers,
                    )
                    if(data!=null) {
                        // saveFile's return value replaces the path. If data is null, audioPath
                        // keeps the cache location, so a later call hits the cache only if
                        // something was written.
                        audioPath = WelderexAppFileApi.saveFile(audioPath, data)
                    }
                    WelderexLogApi.error(getTag(), "ttsData=${data?.size} audioPath=${audioPath}")
                }
            }
            // The path is set on every outcome, including the -17 failure.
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
            // Failures inside run return a -17 object, not null. Null comes back only when an
            // exception escapes outside it, e.g. from genV1Url or setWebSocketUri.
            return try {
                // Entries from cdata are put after matchKey, so a "matchKey" entry in cdata
                // overrides it. A null matchKey is left out of the body. Both are applied after
                // the common parameters.
                val ppLf: (JSONObject) -> Unit = { cdataJson ->
                    cdataJson.put("matchKey", matchKey)
                    cdata?.forEach { (key, value) ->
                        cdataJson.put(key, value)
                    }
                }
                val ppUrl = AppUrlHelper.genV1Url("hduc.", "get_need_url.php?", WelderexAppEnvApi.ts)
                val wssInfo: WebSocketWssInfo = run {
                    try {
                        WelderexLogApi.debug(
                            getTag(),
                            "jsonBeanRequest() T::class.java=${WebSocketWssInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                        )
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
                            ppLf(cdataJson)
                            val requestData = cdataJson.toString()
                            val result: WebSocketWssInfo? = if (ppUrl.isNullOrEmpty()) {
                                null
                            } else if (!onApiCallLimitedCheck(ppUrl)) {
                                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$ppUrl")
                                null
                            } else if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                                val sdata = executeRequest(ppUrl) { requestUrl ->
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
                                        WelderexLogApi.eLog("${getTag()}->requestServerData() url=$ppUrl sdata=$sdata")
                                        WelderexLogApi.exception(getTag(), e)
                                        null
                                    }
                                }
                                if (parsed != null) {
                                    recordApiCall(ppUrl)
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
                                WelderexAppEnvApi.setServertime(result.servertime?.toLongOrNull() ?: 0L)
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$ppUrl).")
                            }
                        }
                    } catch (e: Exception) {
                        WelderexLogApi.exception(getTag(), e)
                    }
                    // newInstance needs WebSocketWssInfo to have a public no-arg constructor.
                    val failedInfo = WebSocketWssInfo::class.java.newInstance()
                    failedInfo.state = -17
                    failedInfo.msg = AppBaseApplication.getContext().getString(R.string.request_failed)
                    failedInfo
                }
                // The -17 failure object has no chan, so a failed fetch leaves the stored
                // WebSocket URI unchanged.
                if(!wssInfo.chan.isNullOrEmpty()){
                    //save wss url
                    WelderexAppEnvApi.setWebSocketUri(wssInfo.chan)
                }
                wssInfo
            }catch (e:Exception){
                WelderexLogApi.exception(getTag(), e)
                null
            }
        }

        }

    }
