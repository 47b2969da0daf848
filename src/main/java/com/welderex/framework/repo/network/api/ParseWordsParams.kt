/*
 * Builds ParseWords request fields and picks which text to send from the translation's language.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.repo.network.pojo.AppTranslationDescInfo
import org.json.JSONObject

internal class ParseWordsParams(
    private val translation: AppTranslationDescInfo,
    private val zhText: String,
    private val fallbackText: String
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // Only an exact lang of zh picks zhText; any other value, such as en, sends fallbackText.
        cdata.put("text", if (translation.lang == "zh") zhText else fallbackText)
        cdata.put("action", "ParseWords")
    }
}
