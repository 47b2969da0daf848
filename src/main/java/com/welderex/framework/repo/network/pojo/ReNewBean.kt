/*
 * Reply bean for renewed credentials; refresh defaults to 0 when it is absent.
 */
package com.welderex.framework.repo.network.pojo

/**
 * passport.renew.php 的应答：新的登录凭据与有效时长（秒）
 */
class ReNewBean : AppBaseRequestBean() {
    var uid: String? = null
    var auth: String? = null
    var refresh: Long = 0L
}
