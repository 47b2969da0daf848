/*
 * Reads one activity's JSON from table_operation_ad_info by nid and parses it into CouponInfo with
 * the shared Moshi instance. Condition holds the coupon's usage rules. A missing row, empty data,
 * a parse error or a missing database all give null, and exceptions are logged.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi

/**
 * 本地保存的运营活动（表 table_operation_ad_info，按 nid 保存活动 JSON）中的优惠券信息。
 */
object AppPromotionStore {

    private val tag by lazy { AppPromotionStore::class.java.simpleName }

    /**
     * 优惠券活动：nid 及其使用条件
     */
    class CouponInfo {
        var nid: String? = null
        var condition: Condition? = null
    }

    /**
     * 使用条件：适用的购买选项、是否全部适用（"1"）以及券名
     */
    class Condition {
        /**
         * With the element type Any?, Moshi returns each entry as plain parsed JSON: a map, list,
         * string, Double or boolean.
         */
        var applylist: List<Any?>? = null
        var applyall: String? = null
        var couponname: String? = null
    }

    /**
     * 没有该活动、数据无法解析或数据库不可用时返回 null。
     */
    fun getCouponInfo(nid: String): CouponInfo? {
        try {
            val db = AppBaseApplication.application.getDatabase(false) ?: return null
            val data = db.rawQuery(
                "select data from table_operation_ad_info where nid=?",
                arrayOf(nid)
            ).use {
                // If several rows share the nid, only the first is read.
                if (it.moveToFirst()) it.getString(0) else null
            }
            // An empty stored string is treated like a missing row, so no parse is attempted.
            if (data.isNullOrEmpty()) {
                return null
            }
            return WelderexAppJsonApi.moshi.adapter(CouponInfo::class.java).fromJson(data)
        } catch (e: Exception) {
            WelderexLogApi.exception(tag, e)
        }
        return null
    }
}
