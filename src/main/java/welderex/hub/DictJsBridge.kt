/*
 * Connects a WebView page to native features: JavaScript calls the bridge methods with JSON
 * strings. Each method reads a successCallback name or an action, queries the account, environment
 * and learning APIs, and may launch an activity inside the host package. It answers through
 * callJsCallback or callJsFunction. When login cannot be answered at once, the callback is parked
 * in loginCallback or loginPending, and flushPendingCallbacks must be called after a successful
 * login to deliver it. interceptRequest serves page requests natively, and for any non-empty url
 * it returns a UTF-8 stream, which is empty rather than null when something fails.
 */
package welderex.hub

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppPermissionApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * JsBridge 实现。
 *
 * 包含：login / getUserInfo / showToast / getCode / gocreate / feedback / clockin /
 * tellNative（同样处理登录）+ 登录回调 [flushPendingCallbacks] +
 * 请求拦截 [interceptRequest]。
 */
class DictJsBridge(activity: AppDispatcherActivity?) : BaseJsBridge(activity) {

    /**
     * Set by getCode to the page's successCallback name just before the camera permission check
     * and scanner launch.
     */
    var qrCodeCallback: String? = null
    /**
     * Starts as an empty string, which flushPendingCallbacks treats like null. login overwrites
     * it, so only the latest pending callback survives; it is reset to null after delivery.
     */
    var loginCallback: String? = ""
    /**
     * Set by tellNative when login is needed; flushPendingCallbacks fires onLoginSuccess once and
     * clears it.
     */
    private var loginPending = false

    /**
     * The api value always carries the trailing "?" that parseRoute appends.
     */
    private data class RequestRoute(val domain: String, val api: String) {
        override fun toString(): String {
            return "WelderexRequestRoute(domain=" + domain + ", api=" + api + ")"
        }
    }

    /**
     * 拦截 h5 请求：
     *  - recitewords.php：按 action 走打卡训练营接口。
     *  - 其他：由 url 解析出 domain/api 后转发请求。
     */
    fun interceptRequest(url: String?, postData: String? = null): InputStream? {
        WelderexLogApi.debug(TAG, "interceptWelderexRequest() url=" + url)
        // Only a null or empty url yields null; every other path returns a stream.
        if (url.isNullOrEmpty()) return null

        var inputStream: InputStream? = null

        try {
            var resultString: String? = null

            // Any recitewords.php action other than getstatus or updatelistId leaves resultString
            // null, so the page receives an empty body.
            if (url.contains("recitewords.php")) {
                when {
                    url.contains("action=getstatus") -> {
                        resultString = WelderexAppRequestApi.checkInCampRequestRegisterData(postData)
                    }

                    url.contains("action=updatelistId") -> {
                        val uri = Uri.parse(url)
                        val grade = uri.getQueryParameter("grade")
                        val info = WelderexAppLearningApi.getCheckInCampRegisterInfo()
                        // The textbook id is read before the update so the server's reply can be
                        // compared against it.
                        val oldTextbookId = info?.optString("list_id")

                        // A missing grade query parameter is sent as an empty string.
                        resultString = WelderexAppRequestApi.checkInCampUpdateGrade(postData, grade ?: "")

                        if (resultString != null) {
                            val json = JsonUtils.toJsonObject(resultString)
                            if (json != null) {
                                val state = json.optInt("state")
                                val newTextbookId = json.optString("list_id")

                                // The page refresh happens only on state 1 with a changed id. For
                                // example, an old id of "12" and a new one of "15" clear review
                                // data and refresh the page, while "12" to "12" does nothing
                                // further.
                                if (state == 1 && newTextbookId != oldTextbookId) {
                                    WelderexAppLearningApi.clearUserCheckinCampReviewData()
                                    val cdata = JSONObject()
                                    val progress = WelderexAppLearningApi.getUserCheckinCampProgress()

                                    var todaytimes = 0
                                    var todaymax = 0
                                    // Progress is "times_max", so "3_10" gives todaytimes 3 and
                                    // todaymax 10. Missing or non-numeric parts become 0, and a
                                    // string without "_" leaves both at 0.
                                    if (progress != null && progress.contains("_")) {
                                        val progressParts = progress.split("_")
                                        todaytimes = progressParts.getOrNull(0)?.toIntOrNull() ?: 0
                                        todaymax = progressParts.getOrNull(1)?.toIntOrNull() ?: 0
                                    }
                                    cdata.put("todaytimes", todaytimes)
                                    cdata.put("todaymax", todaymax)
                                    callJsCallback("refreshHtml", cdata)
                                    // A null grade is concatenated as "null", giving the event
                                    // name "app_80_null".
                                    PromotionTracker.events().trackEvent("app_80_" + grade)
                                }
                            }
                        }
                    }
                }
            } else {
                // 按 url 解析出的接口请求
                val uri = Uri.parse(url)
                val route = parseRoute(uri)
                // A URL with no usable api or domain is answered with an empty body and no request
                // is made.
                if (route == null) {
                    WelderexLogApi.error(TAG, "interceptWelderexRequest() invalid request url=" + url)
                    return ByteArrayInputStream(ByteArray(0))
                }

                WelderexLogApi.debug(
                    TAG,
                    "interceptWelderexRequest() domain=" + route.domain +
                        " api=" + route.api +
                        " pathSegment=" + uri.pathSegments.joinToString(" ")
                )

                // Every query parameter is copied into the request data, then the ts value is
                // added after them.
                val queryParameterNames = uri.queryParameterNames
                resultString = WelderexAppRequestApi.stringRequest(route.domain, route.api) { cdata ->
                    for (queryParam in queryParameterNames) {
                        cdata.put(queryParam, uri.getQueryParameter(queryParam))
                    }
                    cdata.put("ts", WelderexAppEnvApi.getTs())
                }
            }

            // A null response becomes zero bytes, so the page gets an empty body rather than no
            // stream.
            val data = resultString?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            inputStream = ByteArrayInputStream(data)
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
        }

        // This is reached only when an exception was thrown before the stream was built.
        if (inputStream == null) {
            WelderexLogApi.error(
                TAG,
                "handlerWelderexRequest() url=" + url + " data is null!",
            )
            inputStream = ByteArrayInputStream(ByteArray(0))
        }

        return inputStream
    }

    /** 登录成功后执行待处理的回调 */
    fun flushPendingCallbacks() {
        // Example: login is called while logged out and stores "cb1". After a successful login,
        // this call sends {"isLogin":"1"} to cb1 and then clears it.
        val callback = loginCallback
        if (!callback.isNullOrEmpty()) {
            val cdata = JSONObject()
            cdata.put("isLogin", "1")
            callJsCallback(callback, cdata)
            loginCallback = null
        }
        // Both pending forms are flushed independently, so a page that used both login and
        // tellNative gets both notifications.
        if (loginPending) {
            loginPending = false
            callJsFunction("onLoginSuccess")
        }
    }

    override fun releaseWebView() {
        getWebView()?.release()
    }

    /*********************************** js 与原生之间的桥接 ***********************************/

    @JavascriptInterface
    fun showToast(cdata: String?) {
        showNativeToast(cdata)
    }

    /**
     * Parses the JSON and stores the callback. It checks the CAMERA permission with request code
     * 1004 and, once that passes, starts the scanning action for a result with request code 1002.
     * Malformed JSON is logged and nothing starts.
     */
    @JavascriptInterface
    fun getCode(cdata: String) {
        WelderexLogApi.dLog(TAG + "->getCode() cdata=" + cdata)
        runCatching {
            val cjson = JSONObject(cdata)
            qrCodeCallback = cjson.optString("successCallback")
            if (getHostActivity() != null) {
                WelderexAppPermissionApi.doSomethingWithCheckPermissionInActivity(
                    getHostActivity(),
                    Manifest.permission.CAMERA,
                    1004,
                    {
                        val act: ComponentActivity = getHostActivity()
                        val intent = Intent()
                        intent.setPackage(getHostActivity().getPackageName())
                        intent.setAction("action.dict.qrcode.scanning")
                        act.startActivityForResult(intent, 1002)
                    },
                    null
                )
            }
        }.onFailure {
            WelderexLogApi.error(TAG, "getCode: onFailure " + it)
        }
    }

    @JavascriptInterface
    fun getUserInfo(cdata: String?) {
        WelderexLogApi.dLog(TAG + "->getUserInfo() cdata=" + cdata)
        runCatching {
            // The runCatching lambda is inline, so these returns leave getUserInfo entirely. A
            // null cdata or an absent callback produces no reply.
            if (cdata == null) return
            val cJson = JSONObject(cdata)
            val successCallback: String = cJson.optString("successCallback")
            if (successCallback.isEmpty()) return

            val cdata = JSONObject()
            val userInfo: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
            // When the user is not logged in, the callback is still called, with an empty object.
            if (WelderexAppAccountApi.isLogin(userInfo)) {
                val clientId = WelderexAppEnvApi.getClientId()
                val uid = userInfo?.uid
                val auth = userInfo?.auth
                cdata.put("cid", clientId ?: "")
                cdata.put("uid", uid ?: "")
                cdata.put("auth", auth ?: "")
                cdata.put("atype", WelderexAppEnvApi.getAtypeId())
            }
            callJsCallback(successCallback, cdata)
        }.onFailure {
            WelderexLogApi.exception(TAG, it)
        }
    }

    @JavascriptInterface
    fun login(cdata: String) {
        WelderexLogApi.dLog(TAG + "->login() cdata=" + cdata)
        runCatching {
            // optString returns "" when the key is missing. If logged in, the callback gets
            // isLogin "1" immediately; otherwise the account module opens and the name waits for
            // flushPendingCallbacks.
            val successCallback = JSONObject(cdata).optString("successCallback")
            if (WelderexAppAccountApi.isLogin()) {
                val m = JSONObject()
                m.put("isLogin", "1")
                callJsCallback(successCallback, m)
            } else {
                AppBaseApplication.application.openWelderexAccountModule(getHostActivity())
                loginCallback = successCallback
            }
        }.onFailure {
            WelderexLogApi.exception(TAG, it)
        }
    }

    @JavascriptInterface
    fun feedback(cdata: String?) {
        WelderexLogApi.error(TAG, "feedback() cdata=" + cdata)
        runCatching {
            val activity: Activity? = getHostActivity()
            if (activity != null) {
                val it = Intent()
                it.setPackage(getHostActivity().getPackageName())
                it.setAction("action.dict.feedback.input")
                activity.startActivity(it)
            }
        }.onFailure {
            WelderexLogApi.exception(TAG, it)
        }
    }

    @JavascriptInterface
    fun gocreate(cdata: String?) {
        WelderexLogApi.error(TAG, "gocreate() cdata=" + cdata)
        runCatching {
            val activity: Activity? = getHostActivity()
            if (activity != null) {
                val intent1 = Intent()
                intent1.setPackage(getHostActivity().getPackageName())
                intent1.setAction("action.dict.home")
                // The extra tells the home screen to open the AI create entry.
                intent1.putExtra("action.dict.compose.ai.create", 1)
                activity.startActivity(intent1)
            }
        }.onFailure {
            WelderexLogApi.exception(TAG, it)
        }
    }

    /**
     * 打卡训练营：新词未学完时打开测试概览页。
     */
    @JavascriptInterface
    fun clockin(cdata: String?) {
        runCatching {
            val info = WelderexAppLearningApi.getCheckInCampRegisterInfo()
            val textbookId = info?.optString("list_id")
            WelderexLogApi.error(TAG, "clockin() cdata=" + cdata + " textbookId=" + textbookId)
            // Nothing opens when no list_id is registered or when the new words are already
            // learned; the latter case is only logged.
            if (!textbookId.isNullOrEmpty()) {
                if (WelderexAppLearningApi.isCheckinCampNewWordsLearned()) {
                    WelderexLogApi.uLog("[bdc] clockin() isCheckinCampNewWordsLearned=true")
                } else {
                    val activity: Activity? = getHostActivity()
                    if (activity != null) {
                        val intent = Intent()
                        intent.setPackage(getHostActivity().getPackageName())
                        intent.setAction("action.dict.bdc.exam.overview")
                        intent.putExtra("extra_textbook_id", textbookId)
                        activity.startActivity(intent)
                    }
                }
            }
        }.onFailure {
            WelderexLogApi.exception(TAG, it)
        }
    }

    @JavascriptInterface
    fun tellNative(cdata: String?) {
        WelderexLogApi.dLog(TAG + "->tellNative() cdata=" + cdata)
        runCatching {
            if (cdata == null) return
            val json = JSONObject(cdata)
            val action = json.optString("action")
            // The action is matched case-insensitively, so "LOGIN" also works; any other action is
            // ignored silently.
            if (!action.equals("login", true)) return
            // Unlike login, the answer here is the global onLoginSuccess function rather than a
            // named callback.
            if (WelderexAppAccountApi.isLogin()) {
                callJsFunction("onLoginSuccess")
            } else {
                loginPending = true
                AppBaseApplication.application.openWelderexAccountModule(getHostActivity())
            }
        }.onFailure {
            WelderexLogApi.exception(TAG, it)
        }
    }

    private fun parseRoute(uri: Uri): RequestRoute? {
        // The api is the last path segment plus "?". For example, /dict/getlist gives "getlist?",
        // and a URL ending in "/" has an empty last segment and yields null.
        val api = uri.lastPathSegment?.takeIf { it.isNotEmpty() } ?: return null
        val domain = resolveDomain(uri) ?: return null
        return RequestRoute(domain, "$api?")
    }

    /**
     * 从 host 或 path 中推出 domain 前缀（带结尾的 '.'）。
     */
    private fun resolveDomain(uri: Uri): String? {
        // The host is split into non-empty labels. For "beta.welderex.com" the labels before
        // "welderex" are ["beta"]; for "a.b.welderex.com" they are ["a","b"], and the first label,
        // "a", is used.
        val hostParts = uri.host
            ?.split('.')
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        val welderexIndex = hostParts.indexOfFirst { it.equals("welderex", ignoreCase = true) }
        // The index must be above 0. A host that starts with "welderex", or that lacks it, skips
        // to the path fallback.
        if (welderexIndex > 0) {
            val debugTag = hostParts.take(welderexIndex)
            val serverTag = WelderexAppEnvApi.getServerTag()
            // This is the server tag up to its first '.', or the whole tag if it has none; a null
            // tag becomes "".
            val excludedServer = serverTag.orEmpty().substringBefore('.')
            val inferredDomain = when {
                debugTag.size >= 2 -> debugTag.first()
                // A single label is used unless it equals the current server's first label. For
                // example, with server tag "beta.x", the host "beta.welderex.com" falls through to
                // the path.
                debugTag.size == 1 && !debugTag.first().equals(excludedServer, ignoreCase = true) -> debugTag.first()
                else -> null
            }
            if (!inferredDomain.isNullOrEmpty()) {
                val domainPrefix = "$inferredDomain."
                return domainPrefix
            }
        }

        // Path fallback: with at least two segments the first one becomes the prefix, so
        // /dict/getlist gives "dict.". A single segment gives null, and parseRoute then rejects
        // the URL.
        return uri.pathSegments.takeIf { it.size >= 2 }
            ?.firstOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let(String::toString)
            ?.plus(".")
    }
}
