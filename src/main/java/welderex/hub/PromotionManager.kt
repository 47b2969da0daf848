package welderex.hub

import android.app.Activity
import android.content.Intent
import androidx.annotation.WorkerThread
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.db.pojo.AppPromotionInfo
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.log.api.WelderexLogApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * The current limited-time promotions (coupon notices). refresh() loads them from the coupon
 * server; orders look up a coupon for their grant, and launches of a promotion page whose notice
 * has ended are dropped. Java reaches the one instance as INSTANCE, the lookups through Companion.
 */
class PromotionManager private constructor() {

    @Volatile
    private var promotions: List<AppPromotionInfo>? = null

    /**
     * Runs on a worker thread. A failed request keeps the promotions loaded before.
     */
    @WorkerThread
    fun refresh() {
        val jsonStr = try {
            WelderexAppRequestApi.stringRequest(AppUrlConstant.couponHost, AppUrlConstant.noticePath) {
                it.put("action", AppUrlConstant.getList)
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            null
        }
        if (jsonStr.isNullOrEmpty()) {
            return
        }
        try {
            val json = JSONObject(jsonStr)
            val list = json.optJSONArray("list")
            if (json.optInt("state") != 1 || list == null) {
                WelderexLogApi.info(TAG, "refresh() failed state=${json.optInt("state")}")
                return
            }
            promotions = parseList(list)
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
        }
    }

    private fun parseList(list: JSONArray): List<AppPromotionInfo> {
        val result = ArrayList<AppPromotionInfo>()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            // The applicable options sit either in a "condition" object or on the item itself.
            val condition = item.optJSONObject("condition") ?: item
            result.add(AppPromotionInfo().apply {
                nid = item.optString("nid").takeIf { it.isNotEmpty() }
                title = item.optString("title").takeIf { it.isNotEmpty() }
                appcoupon = item.optString("appcoupon").takeIf { it.isNotEmpty() }
                applyall = condition.optString("applyall").takeIf { it.isNotEmpty() }
                applylist = condition.optJSONArray("applylist")?.let { parseOptions(it) }
            })
        }
        return result
    }

    private fun parseOptions(options: JSONArray): List<AppPromotionInfo.LimitPurchaseOptionInfo> {
        val result = ArrayList<AppPromotionInfo.LimitPurchaseOptionInfo>()
        for (i in 0 until options.length()) {
            val option = options.optJSONObject(i) ?: continue
            result.add(AppPromotionInfo.LimitPurchaseOptionInfo().apply {
                grant = option.optString("grant").takeIf { it.isNotEmpty() }
                unlimited = if (option.has("unlimited")) option.optBoolean("unlimited") else null
                quantity = if (option.has("quantity")) option.optInt("quantity") else null
            })
        }
        return result
    }

    companion object {
        private const val TAG = "PromotionManager"
        private const val EXTRA_ACTION = "extra_action"
        private const val EXTRA_NOTICE_ID = "extra_notice_id"
        private const val ACTION_NOTICE = "notice_data"

        @JvmField
        val INSTANCE = PromotionManager()

        /** The loaded promotions; null before refresh() has loaded any. */
        fun getPromotionList(): List<AppPromotionInfo>? = INSTANCE.promotions

        /** The loaded promotion with this nid, or null. */
        fun getPromotionInfo(nid: String): AppPromotionInfo? = INSTANCE.promotions?.firstOrNull { it.nid == nid }

        /**
         * The first loaded promotion with a coupon code that applies to all grants or lists this
         * grant among its options. Null before refresh() has loaded any.
         */
        fun findCoupon(grant: String): AppPromotionInfo? {
            return INSTANCE.promotions?.firstOrNull { promotion ->
                !promotion.appcoupon.isNullOrEmpty() &&
                    (promotion.applyall == "1" || promotion.applylist?.any { it.grant == grant } == true)
            }
        }

        /**
         * Returns the intent to launch, or null to drop the launch. Only a promotion notice page
         * whose notice is no longer among the loaded promotions is dropped; before the first load
         * every launch passes.
         */
        fun guardIntent(ctx: Activity?, intent: Intent): Intent? {
            val loaded = INSTANCE.promotions ?: return intent
            if (intent.getStringExtra(EXTRA_ACTION) != ACTION_NOTICE) {
                return intent
            }
            val noticeId = intent.getStringExtra(EXTRA_NOTICE_ID)
            if (loaded.any { it.nid == noticeId }) {
                return intent
            }
            WelderexLogApi.info(TAG, "guardIntent() notice ended nid=$noticeId from=${ctx?.javaClass?.simpleName}")
            return null
        }
    }
}
