/*
 * Reply that carries the app's remote switches under app. Every switch except jycs is nullable, so
 * a key the reply omits stays distinct from false or zero; jycs alone defaults to false.
 */
package com.welderex.framework.repo.network.pojo

/**
 * datacenter.update.php 的应答：远程开关
 */
class AppUpdateBean : AppBaseRequestBean() {
    var app: AppSwitches? = null

    class AppSwitches {
        var jycs: Boolean = false
        var huaweipay: Boolean? = null
        var mailreg: Boolean? = null
        var flash_disabled_ts: Long? = null
        var log_mask: String? = null
        var mall: Boolean? = null
        var mallkefu: String? = null
        var mallclosecontent: String? = null
        var corpId: String? = null
        var wxUrl: String? = null
        var emulatorSupported: Boolean? = null
        var emulatorIdentifier: List<String>? = null
        var injectionEnforced: Boolean? = null
        var debuggableEnforced: Boolean? = null
    }
}
