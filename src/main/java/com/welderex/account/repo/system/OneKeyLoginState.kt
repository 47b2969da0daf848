/*
 * Tracks one in-flight one-key login request. Each beginRequest takes a fresh id from a counter,
 * and results, watchers and checks compare against that id, so callbacks from an older request are
 * ignored. Per request, at most one result is accepted until acknowledge reopens it, and tokens
 * are deduplicated until the next begin or reset. Request fields are guarded by the lock, while
 * authenticated and environment are volatile flags.
 */
package com.welderex.account.repo.system

import welderex.hub.RequestWatcher

class OneKeyLoginState {
    enum class Kind { SDK, CACHED, ORDINARY }

    private var requestCounter = 0L
    private var currentRequestId: Long? = null
    private var currentKind: Kind? = null
    private var resultRecorded = false
    private val usedTokens = mutableSetOf<String>()

    @Volatile
    var authenticated = false

    @Volatile
    var environment = Environment.UNKNOWN

    enum class Environment { UNKNOWN, AVAILABLE, UNAVAILABLE }

    // Starts a new request unless one of the same kind is still pending; returns the new id or null.
    @Synchronized
    fun beginRequest(kind: Kind = Kind.SDK): Long? {
        // Only a pending request of the same kind blocks; with an SDK request 1 pending,
        // beginRequest(CACHED) returns 2 and request 1 becomes stale.
        if (currentRequestId != null && currentKind == kind) return null
        val requestId = requestCounter + 1
        requestCounter = requestId
        currentRequestId = requestId
        currentKind = kind
        resultRecorded = false
        usedTokens.clear()
        return requestId
    }

    @Synchronized
    fun reset() {
        currentRequestId = null
        currentKind = null
        resultRecorded = false
        usedTokens.clear()
    }

    @Synchronized
    fun acknowledge(requestId: Long): Boolean {
        if (currentRequestId != requestId) return false
        // Reopens the current request so another distinct token can be accepted.
        resultRecorded = false
        return true
    }

    // Accepts one result per request; a token that was already seen is rejected.
    @Synchronized
    fun tryAcceptToken(requestId: Long, token: String?): Boolean {
        if (currentRequestId != requestId || resultRecorded) return false
        // A null token skips the duplicate check and is still counted as the request's result.
        if (token != null && !usedTokens.add(token)) return false
        resultRecorded = true
        return true
    }

    /**
     * True only when both value and authenticated are true.
     */
    fun authenticatedOr(value: Boolean): Boolean = value && authenticated

    fun createWatcher(requestId: Long): RequestWatcher =
        RequestWatcher(this) { isCurrentRequest(requestId) }

    @Synchronized
    fun isCurrentRequest(requestId: Long): Boolean =
        currentRequestId == requestId

    @Synchronized
    fun isKindCurrent(kind: Kind): Boolean =
        currentRequestId != null && currentKind == kind

    @Synchronized
    fun isResultRecorded(requestId: Long): Boolean =
        currentRequestId == requestId && resultRecorded
}
