/*
 * Sends a verify request for a logged-in account and returns the parsed VerifyRequestBean. The
 * lambda builds the cdata: it always adds the app grant as a one-element grants array, and adds
 * uid and auth only for a real user.
 */
package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.network.pojo.VerifyRequestBean
import org.json.JSONArray
import org.json.JSONObject

class VerifyRequestLoader(private val loginBean: AccountLoginBean) :
    Function0<VerifyRequestBean> {

    override fun invoke(): VerifyRequestBean {
        val authWriter = { cdata: JSONObject ->
            val grantArray = JSONArray()
            grantArray.put(WelderexAppEnvApi.appGrant)
            cdata.put("grants", grantArray)

            val uid = loginBean.user?.uid
            if (!uid.isNullOrEmpty() && loginBean.user?.uid != "0") {
                // A null, empty or "0" uid skips both fields, so the request carries only the
                // grants.
                cdata.put("uid", loginBean.user?.uid)
                cdata.put("auth", loginBean.user?.auth)
            }
        }

        return WelderexAppRequestApi.jsonBeanRequest<VerifyRequestBean>(
            domain = "grant.",
            api = "verify.php?",
            params = authWriter
        )
    }
}
