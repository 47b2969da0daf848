/*
 * Sends an encrypted POST request with a JSON body and returns the reply in a form chosen by the
 * reified type T: raw bytes, text, or an object decoded with Moshi. Before anything is sent, the
 * call must pass three gates in order: a non-empty URL, the call-limit check, and the user's
 * protocol agreement. Byte replies are fetched directly, while every other type goes through the
 * time-calibrated request helper. Only a non-null result is passed to recordRequest.
 */
package cn.telleto.android.digitize.network

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.repo.network.api.AppRequestApi
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import org.json.JSONObject

class RequestParser {

    companion object {
        /**
         * Returns null when the URL is empty, a gate refuses the call, the reply is null or empty,
         * or decoding fails. The reified T selects the byte, text or JSON branch where the
         * function is called.
         */
        inline fun<reified T> requestAs(
            classOfT: Class<T>,
            cdata: JSONObject,
            url: String,
            ts: String? = null,
        ): T? {
            // The body is serialized once, so the text that is sent is the same text that is
            // logged on error.
            val cdataText = cdata.toString()
            var result: T? = null

            if (url.isNotEmpty()) {
                val isAllowed = AppRequestApi.onApiCallLimitedCheck(url)
                if (!isAllowed) {
                    WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                } else if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                    WelderexLogApi.wLog("[protocol] user has not agreed to the acme privacy policy. url=$url")
                } else if (T::class.java == ByteArray::class.java) {
                    val buffRespData = WelderexRequestClient.requestNetBuffer(
                        url = url,
                        cdata = cdataText,
                        isEncrypt = true,
                        isPost = true
                    )
                    // T is ByteArray in this branch, so the cast only restates the type.
                    result = buffRespData as T
                } else {
                    // The lambda sends to the req value that requestWithTimeCalibration supplies,
                    // not to url itself.
                    val respData = AppRequestApi.requestWithTimeCalibration(url) { req ->
                        WelderexRequestClient.requestNetData(
                            url = req,
                            cdata = cdataText,
                            isEncrypt = true,
                            isPost = true
                        )
                    }
                    // An empty reply is handled like no reply, so result stays null.
                    if (!respData.isNullOrEmpty()) {
                        if (T::class.java == String::class.java) {
                            result = respData as T
                        } else {
                            try {
                                // Parse failures are logged and yield null
                                result = runCatching {
                                    // nullSafe makes a literal JSON null decode to null instead of
                                    // throwing.
                                    WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe().fromJson(respData)
                                }.onFailure { e ->
                                    WelderexLogApi.exception(
                                        "WelderexAppJsonApi",
                                        e,
                                        "fromJson() jsonStr=$respData type=${T::class.java}"
                                    )
                                }.getOrNull()
                            } catch (e: Exception) {
                                WelderexLogApi.eLog(AppRequestApi.logTag + "->" + "requestServerData()" + " url=$url cdata=$cdataText sdata=$respData")
                                WelderexLogApi.exception(AppRequestApi.logTag, e)
                            }
                        }
                    }
                }
                // Refused or failed calls never reach recordRequest.
                if (result != null) {
                    AppRequestApi.recordRequest(url)
                }
            }
            return result
        }

        private val logTag: String? by lazy {
            RequestParser::class.simpleName
        }
    }

}
