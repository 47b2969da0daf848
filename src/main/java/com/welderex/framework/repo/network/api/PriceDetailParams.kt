/*
 * Adds md5 only when the cached price_detail resource has a non-empty checksum, and adds
 * wxagreement only when the flag is true.
 */
package com.welderex.framework.repo.network.api

import welderex.hub.AppResourceStore
import welderex.hub.ModuleStructureStore
import org.json.JSONObject

internal class PriceDetailParams(private val wxAgreement: Boolean) : (JSONObject) -> Unit {
    override fun invoke(cdata: JSONObject) {
        // A missing resource gives a null md5 through the safe call, which the check below treats
        // the same as empty.
        val resourceMd5 = AppResourceStore.findResource(
            ModuleStructureStore.getPriceKey(),
            "price_detail"
        )?.resValueMd5

        if (!resourceMd5.isNullOrEmpty()) {
            cdata.put("md5", resourceMd5)
        }

        // A false flag is sent as an absent key, never as false.
        if (wxAgreement) {
            cdata.put("wxagreement", wxAgreement)
        }
    }
}
