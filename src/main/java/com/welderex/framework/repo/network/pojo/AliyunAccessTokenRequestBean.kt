/*
 * Holds the speech-service access token reply; token is null when the reply has none.
 */
package com.welderex.framework.repo.network.pojo

/**
 * cms.nls.php / devices.nls.php 的应答：阿里云语音服务的访问令牌
 */
class AliyunAccessTokenRequestBean : AppBaseRequestBean() {
    var token: Token? = null

    class Token {
        var id: String? = null
        var expireTime: Long = 0L
    }
}
