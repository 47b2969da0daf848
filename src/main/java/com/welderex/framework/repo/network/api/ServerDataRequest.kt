/*
 * For a given URL, sends the stored cdata string with the encrypt flag through
 * WelderexRequestClient and returns the possibly null response.
 */
package com.welderex.framework.repo.network.api

import com.welderex.request.api.WelderexRequestClient

/**
 * 请求业务参数
 */
class ServerDataRequest(private val cdata: String, private val isEncrypt: Boolean) : Function1<String, String?> {
    override fun invoke(requestUrl: String): String? {
        return WelderexRequestClient.requestNetData(requestUrl, cdata, isEncrypt, true)
    }
}
