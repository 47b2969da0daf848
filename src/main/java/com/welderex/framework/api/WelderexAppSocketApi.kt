package com.welderex.framework.api

import com.welderex.request.listener.AppSocketImpl

/**
 * Starts and stops the app's socket connection.
 */
class WelderexAppSocketApi {
    companion object {
        /**
         * The app's socket client, built for the app's server on AbstractWebSocketClient. While
         * none is set, connecting and disconnecting do nothing.
         */
        @Volatile
        var socketClient: AppSocketImpl? = null

        /**
         * Reaches the network, so it must not run on the main thread.
         */
        fun startConnecting(isReconnectionMode: Boolean) {
            socketClient?.startConnecting(isReconnectionMode)
        }

        fun disconnect(code: Int, reason: String) {
            socketClient?.disconnect(code, reason)
        }
    }
}
