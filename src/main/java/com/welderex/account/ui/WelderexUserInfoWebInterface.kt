/*
 * A JavaScript bridge object that lets a page in a WelderexWebView send requests through the app
 * and close the hosting activity. postRequest parses a JSON command from the page, which holds a
 * url, a data body and the names of a success and an error callback. It then checks network
 * availability, sends the body to the URL on the IO dispatcher, and back on the main dispatcher
 * calls the chosen callback on webView. webView must be assigned before any of these callbacks can
 * reach the page. updateHeadDone ends the flow by returning RESULT_OK from the hosting activity.
 */
package com.welderex.account.ui

import android.app.Activity
import android.webkit.JavascriptInterface
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.welderex.web.js.WelderexBaseInterface
import com.welderex.web.view.WelderexWebView
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * web js插件
 */

class WelderexUserInfoWebInterface(val context: AppBaseActivity) : WelderexBaseInterface() {
    /**
     * While this is null, responses are dropped and the page gets no callback.
     */
    var webView: WelderexWebView? = null

    private val TAG by lazy { this.javaClass.simpleName }

    @JavascriptInterface
    fun postRequest(cdata: String?) {
        WelderexLogApi.debug(TAG, "$TAG->postRequest() cdata=${cdata}")
        // A null payload is ignored, and neither callback is called.
        if (cdata == null) return
        try {
            // The work runs in the activity's coroutine scope on the main dispatcher.
            context.launch(Dispatchers.Main) {
                var dataBody: JSONObject
                var successCallback: String
                var errorCallback: String
                var requestUrl: String

                // Missing keys become empty strings, and a missing data object becomes an empty
                // one.
                kotlin.run {
                    val jo = JSONObject(cdata)
                    dataBody = jo.optJSONObject("data") ?: JSONObject()
                    successCallback = jo.optString("successCallback")
                    errorCallback = jo.optString("errorCallback")
                    requestUrl = jo.optString("url")
                }
                if (!WelderexRequestClient.isNetworkAvailable(AppBaseApplication.application)) {
                    WelderexAppUiApi.showToast(R.string.network_unavailable)

                    // When offline, no request is sent and the error callback receives an empty
                    // object.
                    webView?.callJsMethod(errorCallback, JSONObject())
                } else {
                    val data = withContext(Dispatchers.IO) {
                        // In dict mode dtype is atypeName and no ver parameter is added. Otherwise
                        // dtype is the numeric atypeId: with atypeId 3 and version 1.2 the query
                        // is ?dzip=2&atype=3&dtype=3&ver=1.2&ts=....
                        val dtype = (if (WelderexAppEnvApi.isDict) WelderexAppEnvApi.atypeName else WelderexAppEnvApi.atypeId.toString())
                        val version = (if (WelderexAppEnvApi.isDict) "" else "&ver=${WelderexAppEnvApi.version}")
                        WelderexAppRequestApi.stringRequest(
                            "${requestUrl}?dzip=2&atype=${WelderexAppEnvApi.atypeId}&dtype=${dtype}${version}&ts=${WelderexAppEnvApi.getTs()}",
                            dataBody.toString(), true
                        )
                    }
                    // A null response goes to the error callback. A non-null response that is not
                    // a JSON object also goes there, through the catch block.
                    if (data == null) webView?.callJsMethod(errorCallback, JSONObject())
                    data?.let {
                        try {
                            webView?.callJsMethod(successCallback, JSONObject(data))
                        } catch (ex: Exception) {
                            WelderexLogApi.exception(TAG, ex)
                            webView?.callJsMethod(errorCallback, JSONObject())
                        }
                    }
                }
            }

        } catch (ex: Exception) {
            WelderexLogApi.exception(TAG, ex)
        }
    }

    @JavascriptInterface
    fun updateHeadDone(cdata: String?) {
        WelderexLogApi.debug(TAG, "$TAG->updateHeadDone() cdata=${cdata}")
        try {
            // The payload is only logged; the activity simply returns RESULT_OK and finishes.
            context.setResult(Activity.RESULT_OK)
            context.finish()
        } catch (ex: Exception) {
            WelderexLogApi.exception(TAG, ex)
        }
    }

}
