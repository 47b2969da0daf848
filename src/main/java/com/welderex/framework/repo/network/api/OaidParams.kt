/*
 * Writes the given oaid string into cdata under the oaid key.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class OaidParams(private val oaid: String) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        cdata.put("oaid", oaid)
    }
}
