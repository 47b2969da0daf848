/*
 * A stateless no-op for any place that needs a (JSONObject) -> Unit but should write nothing.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal object EmptyDataConsumer : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        accept(p1)
    }

    private fun accept(argument: JSONObject) = Unit
}
