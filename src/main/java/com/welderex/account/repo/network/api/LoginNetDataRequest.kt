/*
 * Captures a serialized request body and encryption flag, and hands both to the request client for
 * whichever URL it is invoked with.
 */
package com.welderex.account.repo.network.api

import com.welderex.request.api.WelderexRequestClient

class LoginNetDataRequest constructor(
    private val cdata: String,
    private val isEncrypt: Boolean
) : (String) -> String? {

    override fun invoke(requestUrl: String): String? {
        return WelderexRequestClient.requestNetData(requestUrl, cdata, isEncrypt, true)
    }
}
