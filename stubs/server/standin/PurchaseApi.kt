// Stands in for the app's price pages (pay./price_page.php, soc./price_page.php), the promotion
// data of the promotion page (pay./personal_data.php) and the activation of educational devices
// (passport./hw_activate.php). It serves only the pages and coupon offers a test puts in, and a
// device stays not activated unless a test calls activate.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PurchaseApi internal constructor() {

    /** A price or promotion page: its html and the address its files are found under. */
    class Page(val html: String, val urlPrefix: String = "") {
        val md5: String = MessageDigest.getInstance("MD5").digest(html.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        fun toJson(): JSONObject = JSONObject().put("html", html).put("md5", md5).put("url_prefix", urlPrefix)
            .put("others", JSONArray()).put("images", JSONArray())
    }

    /** The pages served, by dtype id (purchase pages) or notice id (promotion pages). */
    val pages = ConcurrentHashMap<String, Page>()

    /** The coupons on offer: notice id -> coupon name. */
    val offers = ConcurrentHashMap<String, String>()

    private val coupons = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    private val activations = ConcurrentHashMap<String, String>()

    /** Test-only: activates the device with serial [sn]. */
    fun activate(sn: String) {
        activations[sn] = UUID.randomUUID().toString().replace("-", "")
    }

    private fun owner(cdata: JSONObject): String =
        cdata.optString("uid").takeIf { it.isNotEmpty() && it != "0" } ?: cdata.optString("cid")

    /**
     * pay./price_page.php: "md5" holds the page md5 the app has per dtype id; the reply's
     * page_feedback holds each of those pages that is served and differs from it.
     */
    fun pricePage(cdata: JSONObject): JSONObject {
        val held = cdata.optJSONObject("md5") ?: JSONObject()
        val feedback = JSONObject()
        held.keys().forEach { key ->
            val page = pages[key] ?: return@forEach
            if (page.md5 != held.optString(key)) feedback.put(key, page.toJson())
        }
        return AppServer.ok().put("page_feedback", feedback)
    }

    /**
     * soc./price_page.php: the served pages of "dtype_id_list"; notice pages (page types npages
     * and hongbaopages) come in notice_page_feedback, others in page_feedback.
     */
    fun socPricePage(cdata: JSONObject): JSONObject {
        val ids = cdata.optJSONArray("dtype_id_list") ?: JSONArray()
        val feedback = JSONObject()
        for (i in 0 until ids.length()) {
            pages[ids.optString(i)]?.let { feedback.put(ids.optString(i), it.toJson()) }
        }
        val notice = cdata.optString("page_type") in setOf("npages", "hongbaopages")
        return AppServer.ok().put(if (notice) "notice_page_feedback" else "page_feedback", feedback)
    }

    /**
     * pay./personal_data.php: "coupon_get" claims the coupon on offer under "nid"; the list
     * actions answer the coupons held in client_data, which is left out while none are held.
     */
    fun personalData(cdata: JSONObject): JSONObject {
        val held = coupons.getOrPut(owner(cdata)) { ConcurrentHashMap() }
        val nid = cdata.optString("nid")
        return when (cdata.optString("action")) {
            "coupon_get" -> {
                val name = offers[nid] ?: return AppServer.fail("no such promotion")
                val coupon = held.getOrPut(nid) { JSONObject().put("nid", nid).put("couponname", name) }
                AppServer.ok().put("client_data", JSONObject().put("coupon", coupon))
            }
            "notice_data" -> AppServer.ok().put("client_data", JSONObject().put("nid", nid).put("claimed", held.containsKey(nid)))
            "coupon_list", "hongbao_list", "coupon_hongbao_list" ->
                if (held.isEmpty()) AppServer.ok()
                else AppServer.ok().put("client_data", JSONObject().put("list", JSONArray(held.values.toList())))
            else -> AppServer.fail("no such action")
        }
    }

    /** passport./hw_activate.php: state 1 with the activation's id for an activated "sn", else 2. */
    fun activateDevice(cdata: JSONObject): JSONObject {
        val id = activations[cdata.optString("sn")] ?: return JSONObject().put("state", 2).put("msg", "")
        return AppServer.ok().put("pubkey", id).put("hdbkey", "")
    }
}
