/*
 * A stateless callback that sets "action" to "get" in a request's cdata JSON, replacing any
 * earlier action.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

internal object FillGetAction: (JSONObject) -> Unit {

    private fun fillGetAction(cdata: JSONObject){
        cdata.put("action", "get")
    }

    override fun invoke(cdata: JSONObject) {
        fillGetAction(cdata)
    }

}
