/*
 * Fills an unbind request with the trimmed mobile number and an action that differs when the voice
 * variant is requested.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

class UnbindMobileParams(private val isVoice: Boolean, private val mobile: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // 填充接口所需要数据
        fillParams(cdata)
    }

    fun fillParams(cdata: JSONObject) {
        cdata.put("action", if (isVoice) "voicevunbindmob" else "unbindmob")
        cdata.put("mob", mobile.trim())
    }
}
