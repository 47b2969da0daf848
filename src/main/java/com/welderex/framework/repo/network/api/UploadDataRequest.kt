/*
 * For a given URL, sends the raw byte buffer through WelderexRequestClient and returns the
 * response string, which may be null.
 */
package com.welderex.framework.repo.network.api

import com.welderex.request.api.WelderexRequestClient

/**
 * 请求上传参数
 */
class UploadDataRequest(private val requestBuffer: ByteArray) : Function1<String, String?> {
    override fun invoke(requestUrl: String): String? {
        return WelderexRequestClient.requestNetData(requestUrl, requestBuffer, true)
    }
}
