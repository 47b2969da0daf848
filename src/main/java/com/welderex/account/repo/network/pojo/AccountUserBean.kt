/*
 * Wraps the profile in one nested object beside the inherited base reply fields. Each profile
 * field except the third-party map is a nullable String, even gender and created.
 */
package com.welderex.account.repo.network.pojo

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * uc ui.php 的应答：用户资料
 */
class AccountUserBean : AppBaseRequestBean() {
    /**
     * Null unless the profile is set, so readers must check it before reading any field.
     */
    var ui: UserInfo? = null

    /**
     * Plain holder; every field defaults to null.
     */
    class UserInfo {
        var mob: String? = null
        var head: String? = null
        var email: String? = null
        var name: String? = null
        var nickname: String? = null
        var gender: String? = null
        var birth: String? = null
        var grade: String? = null
        var province: String? = null
        var city: String? = null
        var district: String? = null
        var school: String? = null
        var education: String? = null
        var created: String? = null
        var schoolicon: String? = null
        var haspwd: String? = null

        /** Third-party channel ("qq", "weibo", "wechat" …) to 1 when bound. */
        var thirdpart: Map<String, Int>? = null
    }
}
