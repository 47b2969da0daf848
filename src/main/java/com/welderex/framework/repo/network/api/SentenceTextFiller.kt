/*
 * Puts the sentence under the "sentence" key of the request body; any existing value for that key
 * is overwritten.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class SentenceTextFiller(
    private val sentence: String
) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        fill(p1)
    }

    private fun fill(argument: JSONObject) {
        argument.put("sentence", sentence)
    }
}
