/*
 * Fills the cdata for a "verifyunbindmob" action with the mobile number and the SMS code. Invoking
 * it mutates the passed JSONObject.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

internal class VerifyUnbindMobRequest (
        private val mobile: String,
        private val vcode: String
) : (JSONObject) -> Unit {

    /**
     * 短信验证码结构体Json
     */
    private fun fillUnbindMobData(cdata: JSONObject) {
        cdata.apply {
            // Both values are trimmed before being put, and any existing keys of the same name are
            // replaced.
            put("mob", mobile.trim())
            put("vcode", vcode.trim())
            put("action", "verifyunbindmob")
        }
    }

    override open fun invoke(cdata: JSONObject) {
        fillUnbindMobData(cdata)
    }
}
