/*
 * One class serves both replies, so each field stays null where a reply does not set it.
 */
package com.welderex.account.repo.network.pojo

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * 微信 oauth2/access_token 与 userinfo 的应答
 */
class AccountWxLoginBean : AppBaseRequestBean() {
    var unionid: String? = null
    var access_token: String? = null
    var openid: String? = null
}
