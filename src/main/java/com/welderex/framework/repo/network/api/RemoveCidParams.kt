/*
 * Sets action to remove or getlist, and adds remove_cid for any non-empty cid, even when only
 * listing.
 */
package com.welderex.framework.repo.network.api

import org.json.JSONObject

/**
 * 取有效设备列表的参数
 */
class RemoveCidParams(private val isRemove: Boolean, private val cid: String?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        cdata.put("action", if (isRemove) "remove" else "getlist")
        if (!cid.isNullOrEmpty()) {
            cdata.put("remove_cid", cid)
        }
    }
}
