/*
 * Writes a close action and the given order id into cdata, with no other fields.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class CloseOrderParams(private val orderId: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        cdata.put("action", "close")
        cdata.put("order_id", orderId)
    }
}
