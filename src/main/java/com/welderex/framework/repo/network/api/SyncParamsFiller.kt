/*
 * Fills generic sync parameters: an optional action, then each extra pair, then a stored "last"
 * value. Because the extras are written after the action, an "action" key in extraParams overrides
 * the action argument.
 */
package com.welderex.framework.repo.network.api

import welderex.hub.PreferenceDelegate
import org.json.JSONObject

internal class SyncParamsFiller(
    private val action: String?,
    private val extraParams: HashMap<String, String>?
) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        fill(p1)
    }

    private fun fill(argument: JSONObject) {
        if (action.isNullOrEmpty().not()) {
            argument.put("action", action)
        }
        if (extraParams.isNullOrEmpty().not()) {
            extraParams!!.forEach { (key, value) ->
                argument.put(key, value)
            }
        }
        // The stored value defaults to "", and an empty value leaves "last" out.
        val lastSid by PreferenceDelegate("0045", "")
        if (lastSid.isEmpty().not()) {
            argument.put("last", lastSid)
        }
    }
}
