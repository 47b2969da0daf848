/*
 * Puts trackId under a key chosen by WelderexAppEnvApi.channel: hwtrackId for zhy and
 * honourtrackId for honour. Other channels add nothing.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppEnvApi
import org.json.JSONObject

/**
 * 按渠道发送trackId
 */
class TrackIdParams(private val trackId: String?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        when (WelderexAppEnvApi.channel) {
            "zhy" -> {
                cdata.put("hwtrackId", trackId)
            }
            "honour" -> {
                // 荣耀渠道
                cdata.put("honourtrackId", trackId)
            }
        }
    }
}
