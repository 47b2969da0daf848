/*
 * Fills the cdata for a "verifycode" action with the account, under either a mobile or an email
 * key, and the verification code. Invoking it mutates the passed JSONObject.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

internal class VerifyCodeRequest(
        private val isMobile: Boolean,
        private val account: String,
        private val vcode: String
) : (JSONObject) -> Unit {

    /**
     * 获取用户动态密码结构体Json
     */
    private fun fillVerifyCodeData(cdata: JSONObject) {
        cdata.apply {
            put("action", "verifycode")

            // Only one of "mob" or "email" is set, chosen by isMobile, so the other key keeps any
            // value it already had.
            if (isMobile) {
                // Surrounding whitespace is trimmed, so " 1380 " is sent as "1380"; the same holds
                // for email and vcode.
                put("mob", account.trim())
            } else {
                put("email", account.trim())
            }
            put("vcode", vcode.trim())
        }
    }

    override open fun invoke(cdata: JSONObject) {
        fillVerifyCodeData(cdata)
    }
}
