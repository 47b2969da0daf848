/*
 * Adds the trimmed mobile number and a voice or text code action to a JSON body; the constructor
 * takes the mobile first.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

class MobileVoiceVcodeParams(private val mobile: String, private val isVoice: Boolean) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // 填充接口所需要数据
        fillParams(cdata)
    }

    fun fillParams(cdata: JSONObject) {
        cdata.put("mob", mobile.trim())
        cdata.put("action", if (isVoice) "voiceverify" else "getvcode")
    }
}
