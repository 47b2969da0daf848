package com.welderex.account.repo.network.pojo

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * passport login.php / autobind.php 的应答：登录凭据；state 6 时带一键登录所需的 flash 字段
 */
class AccountLoginBean : AppBaseRequestBean() {
    var user: User? = null
    var flashmob: String? = null
    var flashticket: String? = null
    var aliflashmob: String? = null
    var aliflashticket: String? = null

    class User {
        var uid: String? = null
        var auth: String? = null

        /** Seconds the auth stays valid. */
        var refresh: Int = 0
    }
}
