package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.AppTranslationDescInfo
import com.welderex.framework.repo.network.pojo.AppTranslationInfo
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.PartOfSpeechHelper
import welderex.hub.R
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

class AppRequestApi {
    companion object {
        /**语法分析词性识别
         */
        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun translate3(queryText: String?, lexicalOnly: Boolean): AppTranslationInfo {
            //翻译
            val translateUrl = AppUrlHelper.buildUrlWithDtype("cms.", "translateGeneral.php?", WelderexAppEnvApi.ts)
            var translateResult: AppTranslationDescInfo? = null
            try {
                WelderexLogApi.debug(TAG, "jsonBeanRequest() T::class.java=${AppTranslationDescInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                val cdataJson = JSONObject()
                // A uid of "0" counts as not logged in, so no uid, auth or mobile is sent.
                if (loginUserInfo != null && !loginUserInfo.getUid().isNullOrEmpty() && loginUserInfo.getUid() != "0") {
                    cdataJson.put("uid", loginUserInfo.getUid())
                    cdataJson.put("auth", loginUserInfo.getAuth())
                    cdataJson.put("mob", loginUserInfo.getMobile())
                }
                val clientId = requestClientId()
                // Without a client id no request is built or sent.
                if (!clientId.isNullOrEmpty()) {
                    cdataJson.put("cid", clientId)
                    AppUrlHelper.appendCommonParams(cdataJson)
                    cdataJson.put("text", queryText)
                    val cdata = cdataJson.toString()
                    val serverData: AppTranslationDescInfo? = if (translateUrl.isNullOrEmpty()) {
                        null
                    } else if (!isRequestAllowed(translateUrl)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$translateUrl")
                        null
                    } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the sampleco privacy policy. url=$translateUrl")
                        null
                    } else {
                        val sdata = requestWithTimeCalibration(translateUrl) { fullUrl ->
                            WelderexRequestClient.requestNetBuffer(fullUrl, cdata, true, true)?.let { String(it) } ?: ""
                        }
                        val parsed: AppTranslationDescInfo? = if (sdata.isNullOrEmpty()) {
                            null
                        } else {
                            try {
                                // Parse errors are caught here, logged together with the raw
                                // reply, and turned into null rather than thrown.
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
                        // Only a reply that parsed to a non-null object is passed to
                        // recordRequest. Empty or unparsable replies are not.
                        if (parsed != null) {
                            recordRequest(translateUrl)
                        }
                        parsed
                    }
                    if (serverData != null) {
                        if (serverData.getState() != -1) {
                            translateResult = serverData
                        } else {
                            //state为-1: 本地时间异常, 用服务器时间校准后按失败处理
                            WelderexAppEnvApi.servertime = serverData.getServertime()?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$translateUrl).")
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            // Every failure path ends here: no client id, an empty URL, a refused or unagreed
            // request, an empty or unparsable reply, state -1 or an exception. The caller then
            // sees state -17 with the request_error text instead of a null.
            val translateJsonBean: AppTranslationDescInfo = translateResult
                ?: AppTranslationDescInfo::class.java.newInstance().apply {
                    setState(-17)
                    setMsg(AppBaseApplication.getInstance().getString(R.string.request_error))
                }

            var targetText: String? = null
            // The second request fetches the translated content from the URL given in the first
            // reply. A failed first step leaves targetText null.
            if (translateJsonBean.isSuccess() && !translateJsonBean.getUrl().isNullOrEmpty()) {
                try {
                    val translatedContentText = requestText(translateJsonBean.getUrl()!!, "", false, false)
                    if (translatedContentText != null) {
                        // "Code" is only logged. The translated text is read from "Data" whatever
                        // its value.
                        val translateJson = JSONObject(translatedContentText)
                        val errorCode = translateJson.optString("Code")
                        WelderexLogApi.nLog("translateInfo() trans url=${translateJsonBean.getUrl()} code=${errorCode}")
                        // A missing "Data" object leaves the text null.
                        targetText = translateJson.optJSONObject("Data")?.optString("Translated")
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                }
            }

            //查询词性
            var splitInfoList: MutableList<AppTranslationInfo.SplitInfo>? = null
            // The part-of-speech lookup runs only when lexicalOnly is false and the translation
            // produced non-empty text. A "Data" object without "Translated" gives an empty string,
            // which also skips it.
            if (!lexicalOnly && targetText.isNullOrEmpty().not()) {
                //分词组词性json数据
                val urlParsePart = AppUrlHelper.buildUrlWithDtype("cms.", "nlp.php?", WelderexAppEnvApi.ts)
                var parseResult: AppTranslationDescInfo? = null
                try {
                    WelderexLogApi.debug(TAG, "jsonBeanRequest() T::class.java=${AppTranslationDescInfo::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
                    val loginUserInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                    val cdataJson = JSONObject()
                    if (loginUserInfo != null && !loginUserInfo.getUid().isNullOrEmpty() && loginUserInfo.getUid() != "0") {
                        cdataJson.put("uid", loginUserInfo.getUid())
                        cdataJson.put("auth", loginUserInfo.getAuth())
                        cdataJson.put("mob", loginUserInfo.getMobile())
                    }
                    val clientId = requestClientId()
                    if (!clientId.isNullOrEmpty()) {
                        cdataJson.put("cid", clientId)
                        AppUrlHelper.appendCommonParams(cdataJson)
                        cdataJson.put("text", targetText)
                        // The nlp request uses the language reported by the translation reply.
                        cdataJson.put("lang", translateJsonBean.getLang())
                        val cdata = cdataJson.toString()
                        val serverData: AppTranslationDescInfo? = if (urlParsePart.isNullOrEmpty()) {
                            null
                        } else if (!isRequestAllowed(urlParsePart)) {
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
                            if (serverData.getState() != -1) {
                                parseResult = serverData
                            } else {
                                //state为-1: 本地时间异常, 用服务器时间校准后按失败处理
                                WelderexAppEnvApi.servertime = serverData.getServertime()?.toLongOrNull() ?: 0L
                                WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$urlParsePart).")
                            }
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                }
                val parseJsonBean: AppTranslationDescInfo = parseResult
                    ?: AppTranslationDescInfo::class.java.newInstance().apply {
                        setState(-17)
                        setMsg(AppBaseApplication.getInstance().getString(R.string.request_error))
                    }

                // As with translation, the nlp reply only carries a URL, and the actual split data
                // is fetched from it.
                if (parseJsonBean.isSuccess() && !parseJsonBean.getUrl().isNullOrEmpty()) {
                    try {
                        WelderexLogApi.nLog("translateInfo() nlp url=${translateJsonBean.getUrl()}")
                        val contentText = requestText(parseJsonBean.getUrl()!!, "", false, false)
                        val contentJson = if (contentText.isNullOrEmpty()) null else JSONObject(contentText)
                        val responseObj = contentJson?.optJSONObject("Response")
                        val resultList: MutableList<AppTranslationInfo.SplitInfo> = ArrayList()
                        // 解析中途出错时保留已解析的部分
                        splitInfoList = resultList
                        val keyWordMap: MutableMap<String, String?> = HashMap()
                        responseObj?.optJSONArray("BasicParticiples")?.apply {
                            for (i in 0 until this.length()) {
                                val itemObj = this.optJSONObject(i)
                                val part = PartOfSpeechHelper.getInstance().getPosName(itemObj?.optString("Pos"))
                                val word = itemObj?.optString("Word")
                                // A null array item gives a null word, so the entry is dropped
                                // along with empty words.
                                if (word.isNullOrEmpty().not()) {
                                    val splitInfo = AppTranslationInfo.SplitInfo().apply {
                                        // A repeated basic word overwrites the earlier
                                        // part-of-speech in the map, but both entries stay in the
                                        // list.
                                        keyWordMap.put(word!!, part)
                                        setPos(part)
                                        setWord(word)
                                        setPhrases(false)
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
                                        // A compound entry is skipped only when its word is
                                        // already a basic entry and its part-of-speech name equals
                                        // some basic entry's value. The two checks are
                                        // independent, so the matching value need not belong to
                                        // that same word.
                                        if (keyWordMap.containsKey(word) && keyWordMap.containsValue(part)) {
                                            continue
                                        }
                                        val splitInfo = AppTranslationInfo.SplitInfo().apply {
                                            setPos(part)
                                            setWord(word)
                                            setPhrases(true)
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
            // State and message come from the translation step only. A failed part-of-speech step
            // leaves them unchanged and only affects the split list, which is null when that step
            // was skipped or failed before the list was created.
            return AppTranslationInfo().apply {
                this.setState(translateJsonBean.getState())
                this.setMsg(translateJsonBean.getMsg())
                this.setData(
                    AppTranslationInfo.TranslationData().apply {
                        this.setTargetText(targetText)
                        this.setSource(translateJsonBean.getLang())
                        this.setSplitlist(splitInfoList)
                    }
                )
            }
        }
    }
}
