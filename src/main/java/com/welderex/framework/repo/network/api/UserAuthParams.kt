/*
 * Builds user auth parameters. cert is added only when the order info for the app grant is
 * authorized, grant is always sent, and act=getinfo is added only for info requests.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import org.json.JSONObject

/**
 * 用户认证参数
 */
class UserAuthParams(private val isInfo: Boolean,
                     private val uid: String?,
                     private val auth: String?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        val orderInfo = WelderexAppAuthApi.getOrderInfo(WelderexAppEnvApi.getAppGrant())
        if (WelderexAppAuthApi.isAuthorize(orderInfo)) {
            cdata.put("cert", orderInfo!!.cert)
        }
        cdata.put("grant", WelderexAppEnvApi.getAppGrant())
        if (isInfo) {
            cdata.put("act", "getinfo")
        }
        // A uid of 0 counts as no user, so neither uid nor auth is sent. auth is only ever sent
        // together with uid.
        if (!uid.isNullOrEmpty() && uid != "0") {
            cdata.put("uid", uid)
            cdata.put("auth", auth)
        }
    }
}
