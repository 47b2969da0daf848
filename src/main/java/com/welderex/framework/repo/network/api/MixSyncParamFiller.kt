/*
 * Fills a mixsync request that asks for every tag in the set. Each tag is sent under its own key
 * in cdata with a "_ver" of "0|0", while uid, auth, action and device type sit at the top level
 * beside cdata.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import org.json.JSONObject

internal class MixSyncParamFiller(
    private val uid: String,
    private val info: AppAccountInfo?,
    private val tags: Set<String>
) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        fill(p1)
    }

    private fun fill(data: JSONObject) {
        // Throws IllegalStateException when another account is logged in, before anything is
        // written.
        check(WelderexAppAccountApi.currentLoginUserUid == uid)
        data.put("uid", uid)
        data.put("auth", info?.auth)
        data.put("action", "mixsync")
        data.put("dtype", WelderexAppEnvApi.atypeId.toString())
        // An empty tag set yields an empty cdata object; a Set cannot repeat a key.
        val cdata = JSONObject().run {
            tags.forEach {
                put(it, JSONObject().put("_ver", "0|0"))
            }
            this
        }
        data.put("cdata", cdata)
    }
}
