/*
 * Writes the query string into the request body under key "q", replacing any existing value.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class QueryParamFiller(
    private val query: String
) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        fill(p1)
    }

    private fun fill(argument: JSONObject) {
        argument.put("q", query)
    }
}
