/*
 * Writes a goods order request into the given JSON object: a fixed action "get" plus the four
 * constructor values. put replaces any existing keys with the same names.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class GoodsOrderParamFiller(
    private val ctype: String,
    private val goodsId: String,
    private val quantity: Int,
    private val addressId: String
) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        fill(p1)
    }

    private fun fill(argument: JSONObject) {
        argument.put("action", "get")
        argument.put("ctype", ctype)
        argument.put("goods_id", goodsId)
        argument.put("quantity", quantity)
        argument.put("address_id", addressId)
    }

}
