/*
 * Builds purchase fields: parsed token data and the order id always, with grant and grants added
 * only when non-empty.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONArray
import org.json.JSONObject

internal class PurchaseTokenParams(
    private val purchaseTokenJson: String,
    private val orderId: String,
    private val grant: String?,
    private val grants: List<String>?
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // The token string is parsed here, so malformed JSON throws JSONException out of invoke.
        cdata.put("purchaseTokenData", JSONObject(purchaseTokenJson))
        cdata.put("order_id", orderId)
        if (!grant.isNullOrEmpty()) {
            cdata.put("grant", grant)
        }

        if (!grants.isNullOrEmpty()) {
            // Copies the list into a JSONArray in its original order.
            val jsonArray = JSONArray()
            grants.forEach {
                jsonArray.put(it)
            }
            cdata.put("grants", jsonArray)
        }
    }
}
