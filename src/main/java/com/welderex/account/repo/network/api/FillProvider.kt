/*
 * A callback that writes its provider string into a request's cdata JSON under "provider",
 * replacing any earlier value.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

internal class FillProvider(private val provider: String): (JSONObject) -> Unit {

    private fun fillProvider(cdata: JSONObject){
        cdata.put("provider", provider)
    }

    override fun invoke(cdata: JSONObject) {
        fillProvider(cdata)
    }
}
