/*
 * Requests status with a getstatus action, adding nid only when it is neither null nor empty.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class StatusQueryParams(private val nid: String?) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        if (nid.orEmpty().isNotEmpty()) {
            cdata.put("nid", nid)
        }

        cdata.put("action", "getstatus")
    }
}
