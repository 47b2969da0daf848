/*
 * Stands apart from AppBaseRequestBean, so it keeps its own state and msg but has no isSuccess.
 */
package com.welderex.framework.repo.network.pojo

import org.json.JSONObject

/**
 * pay.personal_data.php 的应答
 */
class AppPersonalDataInfo {
    var state: Int = 0
    var msg: String? = null
    var clientData: JSONObject? = null
}
