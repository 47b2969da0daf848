package com.welderex.framework.repo.db.pojo

/**
 * 应用导流条目。spread_type：1 静默下载，2 直接下载，3 应用市场，4 浏览器打开 tips_url。
 */
class AppSpreadingInfo {
    var pkgname: String? = null
    var title: String? = null
    var spread_type: Int = 0
    var apk_durl: String? = null
    var tips_url: String? = null

    /** 渠道名到应用市场包名。 */
    var markets: Map<String, String>? = null
}
