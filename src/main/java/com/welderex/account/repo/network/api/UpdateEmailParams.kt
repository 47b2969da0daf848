/*
 * Puts the fixed email-update action and the email, left untrimmed, into the request body when
 * invoked.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

class UpdateEmailParams(private val email: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // 填充接口所需要数据
        fillParams(cdata)
    }

    /**
     * 填充接口所需要数据
     */
    fun fillParams(cdata: JSONObject) {

        cdata.put("action", "upemail")
        cdata.put("email", email)
    }
}
