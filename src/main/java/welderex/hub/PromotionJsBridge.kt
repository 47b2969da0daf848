package welderex.hub

import android.Manifest
import android.content.Intent
import android.webkit.JavascriptInterface
import com.welderex.framework.api.WelderexAppPermissionApi
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.log.api.WelderexLogApi
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * JsBridge of the promotion page. The page, PAGE_URL, and its files come from the price-page
 * resources stored under the notice id: the page as "ad_detail.html", each file under its url at
 * the stored url_prefix (a file the page names relatively is looked up under url_prefix plus its
 * path). Once loaded, the page receives the user's promotion data through setPersonalData.
 */
class PromotionJsBridge(activity: AppDispatcherActivity?) : BaseJsBridge(activity) {

    @Volatile
    private var qrCodeCallback: String? = null

    @Volatile
    private var noticeId: String? = null

    @Volatile
    private var urlPrefix: String? = null

    fun getQrCodeCallback(): String? = qrCodeCallback

    fun setNoticeId(nid: String) {
        noticeId = nid
    }

    fun setUrlPrefix(prefix: String?) {
        urlPrefix = prefix
    }

    fun getWebUrl(): String = PAGE_URL

    fun reloadPage() {
        getWebView()?.reload()
    }

    fun callJs(function: String) {
        callJsFunction(function)
    }

    /**
     * Hands the page the personal data of [action] with what the page was opened with: the price
     * outside the app, the grants on offer and the coupons.
     */
    fun submitPersonalData(action: String?, data: JSONObject, oriPrice: String?, grants: List<String>?, coupons: String?, nid: String) {
        val cdata = JSONObject()
        cdata.put("action", action)
        cdata.put("nid", nid)
        cdata.put("client_data", data)
        cdata.put("ori_price", oriPrice)
        cdata.put("grants", JSONArray(grants ?: emptyList<String>()))
        cdata.put("coupons", coupons)
        callJsCallback("setPersonalData", cdata)
    }

    /**
     * The stored file for [url], or null to let the web view load it. [webUrl] is the page's own
     * address; [nid] the notice whose resources are stored.
     */
    fun loadResource(url: String?, webUrl: String?, nid: String): InputStream? {
        if (url.isNullOrEmpty()) return null
        val address = url.substringBefore('#')
        val bytes = if (address == webUrl) {
            PricePageResourceStore.findResource(nid, "ad_detail.html")?.resValue
        } else {
            val prefix = urlPrefix
            val resUrl = if (address.startsWith(PAGE_DIR) && !prefix.isNullOrEmpty()) {
                prefix.trimEnd('/') + "/" + address.substring(PAGE_DIR.length)
            } else {
                address
            }
            PricePageResourceStore.findResource(nid, resUrl)?.resValue
        }
        if (bytes == null) {
            WelderexLogApi.debug(TAG, "loadResource() nid=$noticeId not stored url=$url")
            return null
        }
        return ByteArrayInputStream(bytes)
    }

    /** Scans a QR code; the code goes to the page's successCallback (see getQrCodeCallback). */
    @JavascriptInterface
    fun getCode(cdata: String) {
        WelderexLogApi.dLog("$TAG->getCode() cdata=$cdata")
        runCatching {
            qrCodeCallback = JSONObject(cdata).optString("successCallback")
            val host = getHostActivity() ?: return
            WelderexAppPermissionApi.doSomethingWithCheckPermissionInActivity(
                host,
                Manifest.permission.CAMERA,
                1004,
                {
                    val intent = Intent()
                    intent.setPackage(host.packageName)
                    intent.setAction("action.dict.qrcode.scanning")
                    host.startActivityForResult(intent, 1002)
                },
                null
            )
        }.onFailure {
            WelderexLogApi.exception(TAG, it)
        }
    }

    companion object {
        const val PAGE_DIR = "https://localhost/"
        const val PAGE_URL = PAGE_DIR + "ad_detail.html"
    }
}
