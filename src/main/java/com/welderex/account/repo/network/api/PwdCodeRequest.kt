/*
 * Adds the hashed password under "pwdcode" to a caller's cdata JSONObject; invoking it mutates
 * that object and returns nothing.
 */
package com.welderex.account.repo.network.api

import com.welderex.framework.repo.network.api.AppUrlHelper
import org.json.JSONObject

internal class PwdCodeRequest(
        private val password: String
) : (JSONObject) -> Unit {

    /**
     * 用户密码Hash结构体Json
     */
    private fun fillPwdCodeData(cdata: JSONObject) {
        cdata.apply {
            // Only the hash is put, never the raw password, and an existing "pwdcode" key is
            // replaced.
            put("pwdcode", AppUrlHelper.passwordHash(password))
        }
    }

    override open fun invoke(cdata: JSONObject) {
        fillPwdCodeData(cdata)
    }
}
