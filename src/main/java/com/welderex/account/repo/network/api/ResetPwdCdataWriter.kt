/*
 * Fills a JSON cdata object with the parameters of a reset-password action from the four values
 * held at construction.
 */
package com.welderex.account.repo.network.api

import com.welderex.framework.repo.network.api.AppUrlHelper
import org.json.JSONObject

class ResetPwdCdataWriter(
    private val mobile: String,
    private val newPassword: String,
    private val token: String,
    private val vcode: String
) : Function1<JSONObject, Unit> {

    override fun invoke(cdata: JSONObject) = writeResetPwdParams(cdata = cdata)

    /**
     * reset password
     */
    private fun writeResetPwdParams(cdata: JSONObject) {
        // The password is trimmed before hashing, so surrounding whitespace never reaches the
        // hash; mobile and vcode are also trimmed, but the token is sent as given.
        val codeStr = AppUrlHelper.passwordHash(newPassword.trim())
        cdata.put("mob", mobile.trim())
        cdata.put("newpwdcode", codeStr)
        cdata.put("token", token)
        cdata.put("vcode", vcode.trim())
        cdata.put("action", "resetpwd")
    }
}
