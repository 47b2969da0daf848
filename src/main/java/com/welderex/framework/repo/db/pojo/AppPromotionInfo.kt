/*
 * Plain holders for a limited-time coupon and, in a nested class, the purchase options it applies
 * to.
 */
package com.welderex.framework.repo.db.pojo

/**
 * 限时优惠券：nid、标题 title、优惠码 appcoupon，以及适用范围（applyall 为 "1" 时全部适用，否则按 applylist 中的购买选项匹配）。
 */
class AppPromotionInfo {
    var nid: String? = null
    var title: String? = null
    var appcoupon: String? = null
    var applyall: String? = null
    var applylist: List<LimitPurchaseOptionInfo>? = null

    /**
     * 可用该券的购买选项：grant、是否永久、购买数量。
     */
    class LimitPurchaseOptionInfo {
        var grant: String? = null
        /**
         * Nullable, so an absent value stays distinct from false.
         */
        var unlimited: Boolean? = null
        var quantity: Int? = null
    }
}
