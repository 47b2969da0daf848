/*
 * Writes the same keys in the same order as VideoKeyAuthParams: grant, videoid, kc, the cert
 * looked up from grant's order info, and dtype.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAuthApi
import org.json.JSONObject

/**
 * 视频请求参数
 */
class VideoKeyParams(private val grant: String?,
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
