/*
 * Adds the held item and type strings to a request's cdata object; JSONObject.put replaces any
 * earlier values under these keys.
 */
package com.welderex.account.repo.network.api

import org.json.JSONObject

class ItemTypeCdataWriter(
    private val item: String,
    private val type: String
) : Function1<JSONObject, Unit> {

    override fun invoke(cdata: JSONObject) = writeItemAndType(cdata = cdata)

    private fun writeItemAndType(cdata: JSONObject) {
        cdata.put("item", item)
        cdata.put("type", type)
    }
}
