package com.welderex.request.listener

/**
 * A socket connection of the app that the framework starts and stops.
 */
interface AppSocketImpl {
    fun startConnecting(isReconnectionMode: Boolean)

    fun disconnect(code: Int, reason: String?)
}
