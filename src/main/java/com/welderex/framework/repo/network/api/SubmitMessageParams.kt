/*
 * Builds message parameters. Both submit and get send lastat, using LastAtProvider's default when
 * sinceTime is null. Submit also sends one message keyed by a timestamp.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppEnvApi
import welderex.hub.LastAtProvider
import org.json.JSONObject

/**
 * 提交及获取留言参数
 */
class SubmitMessageParams(private val isSubmit: Boolean,
                          private val sinceTime: Long?,
                          private val message: String?) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        if (isSubmit) {
            cdata.put("lastat", sinceTime ?: LastAtProvider.instance.defaultLastAt())
            cdata.put("action", "submit")
            val item = JSONObject()
            // The text is prefixed with c|. A null message becomes the string c|null through plus.
            item.put(WelderexAppEnvApi.getTs(), "c|".plus(message))
            cdata.put("messages", item)
        } else {
            cdata.put("lastat", sinceTime ?: LastAtProvider.instance.defaultLastAt())
            cdata.put("action", "get")
        }
    }
}
