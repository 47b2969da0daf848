/*
 * Writes an updatelistId action with the given grade, and nid only when it is non-empty, so a null
 * or empty nid is left out.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class UpdateListIdParams(
    private val nid: String?,
    private val grade: String
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        if (nid.orEmpty().isNotEmpty()) {
            cdata.put("nid", nid)
        }

        cdata.put("action", "updatelistId")
        cdata.put("grade", grade)
    }
}
