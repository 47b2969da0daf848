/*
 * Copies token and pipe into cdata as given; with org.json, putting a null value removes the key.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

/**
 * token授权参数
 */
class TokenPipeParams(private val token: String?,
                      private val pipe: String?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        cdata.put("token", token)
        cdata.put("pipe", pipe)
    }
}
