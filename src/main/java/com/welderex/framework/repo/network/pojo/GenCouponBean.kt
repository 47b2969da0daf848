/*
 * Reply bean for a generated coupon. list nests further GenCouponBean entries, and the nullable
 * fields stay null when the reply omits them.
 */
package com.welderex.framework.repo.network.pojo

/**
 * grant.addexpgethongbao.php 的应答：生成的红包及其适用条件
 */
class GenCouponBean : AppBaseRequestBean() {
    var nid: String? = null
    var list: List<GenCouponBean>? = null
    var applylist: List<Any?>? = null
    var applyall: String? = null
    var couponname: String? = null
    var grant: String? = null
    var unlimited: Boolean? = null
    var quantity: Int? = null
    var appcoupon: String? = null
}
