/*
 * Turns a method name and an optional argument into one JS call statement and evaluates it in a
 * web view on the main thread. The script text is built on the caller's thread. The released check
 * runs only when the call finally executes, so a view released while a post is pending is skipped.
 */
package welderex.hub

import android.os.Handler
import android.os.Looper
import com.welderex.log.api.WelderexLogApi
import com.welderex.web.view.WelderexWebView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 在主线程调用页面 JS 方法
 */
object JsInvoker {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 执行 `method(param)`; param 为 JSON 对象/数组文本时原样传入, 其余按字符串传入, null 时不带参数
     */
    @JvmStatic
    fun callJs(webView: WelderexWebView?, method: String, param: String?) {
        if (webView == null || method.isEmpty()) return
        val arg = when {
            param == null -> ""
            // Text that only starts like JSON but does not parse as exactly one object or array,
            // e.g. "{abc", falls back to a quoted JS string.
            param.startsWith("{") || param.startsWith("[") -> jsonText(param) ?: JSONObject.quote(param)
            else -> JSONObject.quote(param)
        }
        val script = "$method($arg);"
        val call = Runnable {
            if (webView.isReleased) {
                WelderexLogApi.wLog("callJs() skip released webView method=$method")
                return@Runnable
            }
            webView.evaluateJavascript(script, null)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run()
        } else {
            mainHandler.post(call)
        }
    }

    private fun jsonText(text: String): String? = try {
        val tokener = JSONTokener(text)
        val value = tokener.nextValue()
        if ((value is JSONObject || value is JSONArray) && tokener.nextClean() == '\u0000') value.toString() else null
    } catch (e: JSONException) {
        null
    }
}
