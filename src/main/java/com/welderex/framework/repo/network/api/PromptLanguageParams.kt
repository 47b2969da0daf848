/*
 * Writes the prompt always, and the language only when it is neither null nor empty.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal class PromptLanguageParams(
    private val prompt: String,
    private val language: String?
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        cdata.put("prompt", prompt)
        if (language.orEmpty().isNotEmpty()) {
            cdata.put("language", language)
        }
    }
}
