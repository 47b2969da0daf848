/*
 * Fills a registration body with the email, the password hash and the fixed action; invoke simply
 * delegates to fillParams.
 */
package com.welderex.account.repo.network.api

import com.welderex.framework.repo.network.api.AppUrlHelper
import org.json.JSONObject

class RegisterParams(private val email: String, private val password: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // 填充接口所需要数据
        fillParams(cdata)
    }

    /**
     * 填充接口所需要数据
     */
    fun fillParams(cdata: JSONObject) {
        cdata.put("email", email)
        // The password goes into the body only in hashed form.
        cdata.put("pwdcode", AppUrlHelper.passwordHash(password))
        cdata.put("action", "reg")
    }
}
