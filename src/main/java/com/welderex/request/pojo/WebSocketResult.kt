package com.welderex.request.pojo

/**
 * The outcome of a request sent over the app's socket.
 */
sealed class WebSocketResult {
    class RequestSuccess<out T>(val data: T?) : WebSocketResult()

    class RequestError(val code: Int, val message: String?) : WebSocketResult()
}
