/*
 * Hands the user-label upload to the app's thread API, so a caller reacting to a login change does
 * not wait on the request.
 */
package welderex.hub

import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.repo.network.api.AppRequestApi

/**
 * 登录状态变化后的用户标签处理。
 */
object HybridUtils {

    /**
     * 在后台把本地保存的用户标签（身份、学段、年级）重新提交到当前账号。
     */
    fun reloadLabels() {
        WelderexAppThreadApi.executeTask { AppRequestApi.uploadUserLabel() }
    }
}
