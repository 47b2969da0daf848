package com.welderex.account.repo.network.api

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * A user's public profile on the user center (user_ucenter updateinfo / getnameinfo).
 */
class UserInfoWrapper : AppBaseRequestBean() {
    var name: String? = null
    var motto: String? = null
    var avatar: String? = null
    var constellation: String? = null
    var gender: Int = 0
    var birthday: String? = null
}
