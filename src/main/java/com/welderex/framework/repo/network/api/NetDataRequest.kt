/*
 * Holds a byte payload and a flag, and passes both with the given URL to
 * WelderexRequestClient.requestNetData, returning its nullable result.
 */
package com.welderex.framework.repo.network.api

import com.welderex.request.api.WelderexRequestClient

internal class NetDataRequest(private val data: ByteArray, private val flag: Boolean) :
    (String) -> String? {

    override fun invoke(requestUrl: String): String? {
        return WelderexRequestClient.requestNetData(
            requestUrl, data,
            flag
        )
    }
}
