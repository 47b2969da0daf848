/*
 * Reply bean for device activation; deviceAuthTime and deviceAuthStatus default to 0 and false
 * when they are absent.
 */
package com.welderex.framework.repo.network.pojo

/**
 * passport.hw_activate.php 的应答：设备序列号授权
 */
class DeviceAuthRequestBean : AppBaseRequestBean() {
    var pubkey: String? = null
    var hdbkey: String? = null
    var uid: String? = null
    var auth: String? = null
    var deviceAuthTime: Long = 0L
    var deviceAuthStatus: Boolean = false
}
