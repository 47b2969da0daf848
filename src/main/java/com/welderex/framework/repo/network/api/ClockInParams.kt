/*
 * Adds clock-in fields to cdata: action and checkInCount are always written, and nid only when it
 * is neither null nor empty.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class ClockInParams(
    private val nid: String?,
    private val checkInCount: Int
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        if (nid.orEmpty().isNotEmpty()) {
            cdata.put("nid", nid)
        }

        cdata.put("action", "clockin")
        cdata.put("checkInCount", checkInCount)
    }
}
