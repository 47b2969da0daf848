/*
 * Stores the given grants array under the grants key of cdata, replacing any earlier value there.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONArray
import org.json.JSONObject

internal class GrantsParams(private val grants: JSONArray) : (JSONObject) -> Unit {


    override fun invoke(cdata: JSONObject) {
        cdata.put("grants", grants)
    }
}
