/*
 * Builds a code-verification body from a mobile number and a code, trimming both before they are
 * put; invoke delegates to fillParams.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

class VerifyCodeParams(private val mobile: String, private val vcode: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // 填充接口所需要数据
        fillParams(cdata)
    }

    /**
     * 填充接口所需要数据
     */
    fun fillParams(cdata: JSONObject) {
        cdata.put("action", "verifycode")
        cdata.put("mob", mobile.trim())
        cdata.put("vcode", vcode.trim())
    }
}
