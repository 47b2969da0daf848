/*
 * Requests a code by phone or by email, choosing the action and the address key separately.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

class VcodeChannelParams(private val isVoice: Boolean, private val isMobile: Boolean, private val target: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // 填充接口所需要数据
        fillParams(cdata)
    }

    fun fillParams(cdata: JSONObject) {
        // Voice takes precedence over channel: isVoice true with isMobile false gives voiceverify,
        // yet the target is still written under the email key.
        val actionString = if (isVoice) "voiceverify" else (if (isMobile) "getvcode" else "emailverify")
        cdata.put("action", actionString)
        if (isMobile) {
            cdata.put("mob", target.trim())
        } else {
            cdata.put("email", target)
        }
    }
}
