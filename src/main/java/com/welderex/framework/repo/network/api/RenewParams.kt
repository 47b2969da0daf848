/*
 * Picks a plain or a forced renew depending on whether a token is present.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class RenewParams(
    private val token: String?,
    private val uid: String,
    private val auth: String
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        if (token.isNullOrEmpty()) {
            cdata.put("action", "renew")
        } else {
            //强制刷新
            cdata.put("action", "forcerenew")
            // Token, uid and auth are sent only with a non-empty token; otherwise action is the
            // only field.
            cdata.put("token", token)
            cdata.put("uid", uid)
            cdata.put("auth", auth)
        }
    }
}
