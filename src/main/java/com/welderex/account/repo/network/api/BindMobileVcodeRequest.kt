/*
 * Wraps a prepared payload as a function of the URL and forwards both to the shared request
 * client.
 */
package com.welderex.account.repo.network.api

import com.welderex.request.api.WelderexRequestClient

class BindMobileVcodeRequest(private val cdata: String, private val isEncrypt: Boolean) : (String) -> String? {

    override fun invoke(requestUrl: String): String? {
        return WelderexRequestClient.requestNetData(requestUrl, cdata, isEncrypt, true)
    }
}
