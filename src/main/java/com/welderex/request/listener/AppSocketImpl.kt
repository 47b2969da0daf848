package com.welderex.request.listener

import com.welderex.request.pojo.WebSocketResult

/**
 * A socket connection of the app that the framework starts and stops.
 */
interface AppSocketImpl {
    fun startConnecting(isReconnectionMode: Boolean)

    fun disconnect(code: Int, reason: String?)

    fun sendMessage(data: ByteArray)

    /** Sends data and calls callback once, with the reply or with the error. */
    fun request(
        data: ByteArray,
        callback: (WebSocketResult.RequestSuccess<ByteArray>?, WebSocketResult.RequestError?) -> Unit
    )

    /** True while the connection is open. */
    fun isConnectingEnable(): Boolean
}
