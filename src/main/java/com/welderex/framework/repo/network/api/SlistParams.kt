/*
 * Writes the given slist object and its dtype string into cdata side by side.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class SlistParams(
    private val slist: JSONObject,
    private val dtype: String
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        cdata.put("slist", slist)
        cdata.put("dtype", dtype)
    }
}
