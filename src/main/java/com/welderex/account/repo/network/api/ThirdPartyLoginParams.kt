/*
 * Builds the body for a third-party login: a provider name derived from the numeric type, the open
 * id, and optionally a force-bind action.
 */
package com.welderex.account.repo.network.api

import welderex.hub.PreferenceDelegate
import org.json.JSONObject

/**
 * [type]: 0 qq 1 新浪 2 微信 3 华为 7 荣耀
 */
class ThirdPartyLoginParams(
    private val type: Int,
    private val openId: String,
    private val forceBind: Boolean
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        // 填充接口所需要数据
        fillParams(cdata)
    }

    /**
     * 填充接口所需要数据
     */
    fun fillParams(cdata: JSONObject) {
        // Types other than 0, 1, 2, 3 and 7 add no provider field, although the open id is still
        // written.
        when (type) {
            0 -> {
                cdata.put("provider", "qq")
            }
            1 -> {
                cdata.put("provider", "weibo")
            }
            2 -> {
                cdata.put("provider", "wechat")
                // For WeChat, an id read from stored preferences is added only when it is
                // non-empty.
                val wxOpenId by PreferenceDelegate("0063", "")
                if (wxOpenId.isNotEmpty()) {
                    cdata.put("wx_openId", wxOpenId)
                }
            }
            3 -> {
                cdata.put("provider", "huawei")
            }
            7 -> {
                cdata.put("provider", " honor")
            }
        }

        cdata.put("openId", openId)
        // Without forceBind, no action key is written at all.
        if (forceBind) {
            cdata.put("action", "forcebind")
        }
    }
}
