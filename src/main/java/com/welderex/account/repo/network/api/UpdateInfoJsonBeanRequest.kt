/*
 * Sends a fixed cdata string to whatever URL it is invoked with and passes its encryption flag
 * through. It returns the raw response text, which may be null.
 */
package com.welderex.account.repo.network.api

import com.welderex.request.api.WelderexRequestClient

class UpdateInfoJsonBeanRequest(
        private val cdata: String,
        private val isEncrypt: Boolean
) : (String) -> String? {

    override fun invoke(requestUrl: String): String? {
        return WelderexRequestClient.requestNetData(requestUrl, cdata, isEncrypt, true)
    }
}
