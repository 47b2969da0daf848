/*
 * Reply that maps each dtype id to page resources. It keeps one map for notice pages and one for
 * regular pages, and any entry may be null.
 */
package com.welderex.framework.repo.network.pojo

/**
 * 购买页资源：key 为 dtype id
 */
class AppPricePageBean : AppBaseRequestBean() {
    var notice_page_feedback: Map<String, AppPageResourceInfo?>? = null
    var page_feedback: Map<String, AppPageResourceInfo?>? = null

    class AppPageResourceInfo {
        var html: String? = null
        var md5: String? = null
        var url_prefix: String? = null
        var rules: String? = null
        var others: List<String>? = null
        var images: List<String>? = null
    }
}
