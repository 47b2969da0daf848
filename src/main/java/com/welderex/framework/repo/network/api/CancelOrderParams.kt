/*
 * Writes a cancel action, a fixed nowwp value of 1 and the given order id into cdata.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class CancelOrderParams(private val orderId: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        cdata.put("action", "cancel")
        cdata.put("nowwp", 1)
        cdata.put("order_id", orderId)
    }
}
