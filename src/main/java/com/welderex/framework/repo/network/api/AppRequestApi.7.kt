package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.db.pojo.AppFeedbackInfo
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.FeedbackRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.squareup.moshi.JsonAdapter
import welderex.hub.ApiCallRecord
import welderex.hub.AppFeedbackRepository
import welderex.hub.R
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AppRequestApi {

    companion object {

        private const val requestTag = "request"

        private val lazyValue = lazy { AppRequestApi::class.java.simpleName }

        private val requestRecords = ConcurrentHashMap<String, ApiCallRecord>()

        /**
         * @param stream true requests a streamed translation, false a plain one.
         */
        fun requestTranslate(
            stream: Boolean,
            sentence: String,
            onMessage: (Boolean, String, String) -> Unit,
            onError: (Throwable) -> Unit
        ) {
            // stream only picks the endpoint and is passed on to requestAgent unchanged.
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

        /**
         * Posts feedback and, on state 1, stores the sent text and the returned messages locally.
         * Never returns null: a failure comes back with state -17 and the request_failed text.
         */
        fun sendFeedback(content: String?, lastMessageTime: Long?): AppBaseRequestBean {
            try {
                var hasContent = false
                // Null or empty content is neither sent as "message" nor saved locally.
                if (content != null && content.isNotEmpty()) {
                    hasContent = true
                }
                // Runs after uid, auth, mob, cid and the common params are in place, so "message"
                // and "time" replace any same-named key put before them.
                val buildParams: (JSONObject) -> Unit = { params ->
                    if (hasContent) {
                        params.put("message", content)
                    }
                    if (lastMessageTime != null) {
                        params.put("time", lastMessageTime)
                    }
                }
                // The url carries companion.ts. A null or empty result skips the request and ends
                // in the failure bean.
                val urlHelper = AppUrlHelper.Companion
                val companion = WelderexAppEnvApi.Companion
                val url =
                    urlHelper.buildUrl("uc.", "feedback.php?", companion.ts)
                var response: Any? = null
                var cdata = ""
                // The label lets a valid response leave early and skip the failure default at the
                // end of the block.
                run request@{
                    try {
                        WelderexLogApi.debug(
                            logTag(),
                            "jsonBeanRequest() T::class.java=" + FeedbackRequestBean::class.java
                                    + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                        )
                        val loginUserInfo: AppAccountInfo? =
                            WelderexAppAccountApi.Companion.loginUserInfo
                        val params = JSONObject()
                        if (loginUserInfo != null) {
                            val uid: CharSequence? = loginUserInfo.uid
                            // A uid of "0" or empty counts as logged out: uid, auth and mob are
                            // all left out.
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
                        val sequence: CharSequence? = clientId()
                        // Without a client id no request is made. sendFeedback then returns the
                        // failure bean and requestString returns null.
                        if (sequence != null && sequence.isNotEmpty()) {
                            params.put("cid", sequence)
                            urlHelper.appendCommonParams(params)
                            buildParams(params)
                            cdata = params.toString()
                            if (url != null && url.isNotEmpty()) {
                                // The call-limit check runs before the privacy-consent check.
                                // Failing either yields no response and nothing is recorded.
                                response = if (!onApiCallLimitedCheck(url)) {
                                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                                    null
                                } else if (companion.isAgreeWelderexProtocol()) {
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
                                            executeRequest(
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
                                                        logTag() + "->requestServerData() url=" + url + " sdata=" + responseText
                                                    )
                                                    WelderexLogApi.exception(
                                                        logTag(),
                                                        e
                                                    )
                                                    null
                                                }
                                            }
                                        } else {
                                            null
                                        }
                                    }?.let {
                                        // Only a non-null parsed response is recorded for url.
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
                                // A parsed response whose state is not -1 leaves the block with
                                // response set. State -1, a null response or a missing client id
                                // all fall through to the failure bean below.
                                if (base.state != -1) {
                                    return@request
                                }
                                val companion1 =
                                    WelderexAppEnvApi.Companion
                                // State -1 marks a clock mismatch. The server's time replaces the
                                // stored one (0 when missing or not a number), and the call still
                                // reports failure.
                                companion1.servertime = base.servertime?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        // Logged only. Control continues to the failure bean.
                        WelderexLogApi.exception(logTag(), e)
                    }
                    // Reached on every path that did not return early, so after the block response
                    // is never null and the cast below holds. This needs a no-argument constructor
                    // on FeedbackRequestBean. If it throws, the outer catch returns a plain
                    // AppBaseRequestBean instead.
                    FeedbackRequestBean::class.java.newInstance()
                        .also {
                            response = it
                        }.apply {
                            state = -17
                            msg = AppBaseApplication.appContext.getString(
                                R.string.request_failed
                            )
                        }
                }
                // Only state 1 updates the local feedback store. Other states are returned
                // unchanged.
                val bean = response as FeedbackRequestBean
                if (bean.state == 1) {
                    // The sent text is stored locally as a type-1 message, the same type the "c"
                    // prefix gives.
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
                    // The refresh callback only fires when the server sent messages. Saving the
                    // sent text alone does not trigger it.
                    if (!bean.messages.isNullOrEmpty()) {
                        bean.messages!!.forEach {
                            val info =
                                AppFeedbackInfo()
                            // Each message value is read as a one-character sender prefix, one
                            // skipped character, then the text: "c:hello" gives prefix "c" and
                            // text "hello". A value shorter than two characters throws here. The
                            // outer catch then returns the -17 failure, after earlier messages
                            // were already saved.
                            val prefix = it.value.substring(0, 1)
                            val text = it.value.substring(2)
                            // An unknown prefix leaves message_type as a new AppFeedbackInfo has
                            // it.
                            when (prefix) {
                                "c" -> info.message_type = 1
                                "s" -> info.message_type = 2
                                "a" -> info.message_type = 3
                            }
                            // The map key is the message time. A non-numeric key throws and ends
                            // in the same -17 result as a short value.
                            info.message_time = it.key.toLong()
                            info.message_content = text
                            AppFeedbackRepository.save(
                                info,
                                false
                            )
                        }
                        AppBaseApplication.appContext.invalidateAppFeedbackMessageCallback?.invoke()
                    }
                }
                return response as FeedbackRequestBean
            } catch (e: java.lang.Exception) {
                WelderexLogApi.exception(logTag(), e)
            }
            return AppBaseRequestBean(
                -17,
                AppBaseApplication.appContext.getString(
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
                val sequence: CharSequence? = clientId()
                if (sequence != null && sequence.isNotEmpty()) {
                    params.put("cid", sequence)
                    AppUrlHelper.appendCommonParams(params)
                    // extraParams runs last, so it can overwrite uid, auth, mob, cid or a common
                    // param.
                    extraParams?.invoke(params)
                    cdata = params.toString()

                    // An empty url sends nothing and leaves the result null.
                    if (url.isNotEmpty()) {
                        request = if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.Companion.isAgreeWelderexProtocol()) {
                            if ((String::class.java as Class<*>) == ByteArray::class.java) {
                                val buffer = WelderexRequestClient.requestNetBuffer(
                                    url,
                                    cdata,
                                    true,
                                    true
                                )
                                buffer as? String
                            } else {
                                val responseText = executeRequest(url) { requestUrl ->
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
                                                logTag() + "->requestServerData() url=" + url + " sdata=" + responseText
                                            )
                                            WelderexLogApi.exception(
                                                logTag(),
                                                e
                                            )
                                            null
                                        }
                                    }
                                } else {
                                    null
                                }
                            }?.let {
                                sdata = it
                                // Only a non-empty response text is recorded for url.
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
                        // Any response other than state -1 is returned as raw text. This includes
                        // one that does not parse as AppBaseRequestBean (bean null) and any
                        // non-success state, so callers must check state themselves.
                        if (bean != null && bean.state == -1) {
                            val companion =
                                WelderexAppEnvApi.Companion
                            // Same calibration as sendFeedback: the server time replaces the
                            // stored one (0 when missing or invalid) and the caller gets null.
                            companion.servertime = bean.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                            return null
                        } else {
                            json = responseJson
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                // Any exception, including one thrown by extraParams, returns null.
                WelderexLogApi.exception(logTag(), e)
            }
            return json
        }
    }
}
