package com.welderex.account.repo.system

import com.welderex.account.ui.AuthLaunchBridgeActivity
import java.lang.ref.WeakReference

/**
 * Ties the bridge activity that hosts the carrier's authorization page to the one-key request it
 * was started for: only the bridge of the current request is attached, and it lets the SDK's page
 * launch once.
 */
object AuthLaunchCallbacks {
    private var hostRef = WeakReference<AuthLaunchBridgeActivity?>(null)
    private var requestedAttempt = -1L
    private var launchedAttempt = -1L

    fun canHandle(host: AuthLaunchBridgeActivity): Boolean =
        AccountSession.oneKeyState.isCurrentRequest(host.launchAttempt)

    // The token is asked for once per request, on the first attach of its bridge.
    fun attach(host: AuthLaunchBridgeActivity) {
        if (!canHandle(host)) return
        hostRef = WeakReference(host)
        if (requestedAttempt != host.launchAttempt) {
            requestedAttempt = host.launchAttempt
            AccountSession.requestLoginToken(host)
        }
    }

    fun detach(host: AuthLaunchBridgeActivity) {
        if (hostRef.get() === host) {
            hostRef.clear()
        }
    }

    fun claimLaunch(host: AuthLaunchBridgeActivity): Boolean {
        if (hostRef.get() !== host || launchedAttempt == host.launchAttempt) return false
        launchedAttempt = host.launchAttempt
        return true
    }
}
