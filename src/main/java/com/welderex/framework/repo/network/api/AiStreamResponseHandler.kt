/*
 * Decodes one streamed chunk of bytes as JSON and passes it to either the error callback or the
 * result callback. The instance itself is the chunk callback, so each invocation handles one chunk
 * and keeps no state between chunks.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import welderex.hub.AppResources
import welderex.hub.JsonUtils

internal class AiStreamResponseHandler(
    private val onError: (Throwable) -> Unit,
    private val onResult: (Boolean, String?, String?) -> Unit
) : (ByteArray?) -> Unit {
    override fun invoke(data: ByteArray?) {
        handle(data)
    }

    private fun handle(
        data: ByteArray?
    ) {
        val jsonString = data?.decodeToString()
        val json = JsonUtils.toJsonObject(jsonString)
        val replyData = json?.optString("data")
        val thinkingData = json?.optString("thinkdata")
        val state = json?.optString("state")
        val msg = json?.optString("msg")
        // org.json's optInt returns 0 for a missing seq_id, so such a chunk is treated as an
        // ordinary non-final result. If no object was parsed, every value here is null and the
        // else branch also runs.
        val noMoreData = json?.optInt("seq_id")
        // seq_id -1 marks a failed request, -2 is reported to the callback as true
        when (noMoreData) {
            -1 -> {
                WelderexLogApi.eLog("[AI] aiStreamRequest() failed state=$state msg=$msg")
                onError(
                    IllegalStateException(
                        AppBaseApplication.application.getString(AppResources.StringResIds.aiStreamFailed)
                    )
                )
            }

            else -> {
                // For example, seq_id -2 calls onResult(true, data, thinkdata) and seq_id 5 calls
                // onResult(false, ...). A missing "data" key is passed on as an empty string.
                onResult(noMoreData == -2, replyData, thinkingData)
            }
        }
    }
}
