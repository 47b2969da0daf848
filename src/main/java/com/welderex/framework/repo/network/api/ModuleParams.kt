/*
 * A stateless singleton that tags cdata with a fixed module value of app.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

internal object ModuleParams : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        cdata.put("module", "app")
    }
}
