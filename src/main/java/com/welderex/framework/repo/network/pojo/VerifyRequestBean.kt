/*
 * Reply bean whose loosely shaped parts are typed Any? or a map of Any?, so readers must check the
 * runtime type before they use them. The nullable flags stay null when the reply omits them.
 */
package com.welderex.framework.repo.network.pojo

/**
 * grant.verify.php 的应答：用户付费与授权情况
 */
class VerifyRequestBean : AppBaseRequestBean() {
    var sdata: Map<String, Any?>? = null
    var openId: String? = null
    var upcouponLimit: Boolean? = null
    var signstatus: Int? = null
    var signtype: Int? = null
    var upcouponCert: String? = null
    var unlimitedCert: String? = null
    var unlimitedCertlastts: String? = null
    var upcouponCertList: Any? = null
    var oneYearMembership: Boolean? = null
    var hadbuyquantityList: Any? = null
    var composeMaxtimes: Any? = null
}
