/*
 * Writes the given prompt string into cdata under the prompt key.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class PromptParams(private val prompt: String) : (JSONObject) -> Unit {


    override fun invoke(cdata: JSONObject) {
        cdata.put("prompt", prompt)
    }
}
