/*
 * Puts grant, videoid, kc and dtype into cdata, plus the cert from the order info looked up by
 * grant. When no order info is found, cert is null and org.json drops that key.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAuthApi
import org.json.JSONObject

/**
 * 视频请求参数，和VideoKeyParams一样
 */
class VideoKeyAuthParams(private val grant: String?,
                         private val videoId: String?,
                         private val kc: String?,
                         private val dtype: String?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        cdata.put("grant", grant)
        cdata.put("videoid", videoId)
        cdata.put("kc", kc)
        cdata.put("cert", WelderexAppAuthApi.getOrderInfo(grant)?.cert)
        cdata.put("dtype", dtype)
    }
}
