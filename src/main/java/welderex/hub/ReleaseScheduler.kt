/*
 * Collapses release requests into one pending slot and runs them on the executor, with only one
 * drain submitted at a time. invalidate bumps the revision, so request refuses tickets taken
 * earlier and drain skips requests already queued. All shared state changes under lock; release
 * itself runs outside it.
 */
package welderex.hub

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

/**
 * Coalesces release requests and hands them to [release] on [executor].
 */
internal class ReleaseScheduler(
    private val executor: Executor,
    private val markUse: () -> Long,
    private val release: (
        onlyUnused: Boolean,
        reason: String,
        activity: Long,
        nativeRequest: Boolean,
    ) -> Unit
) {
    private val lock = Any()
    private val revision = AtomicLong()

    @Volatile
    private var currentActivity = 0L
    /**
     * Holds at most one request; a newer one overwrites it and merges its flags.
     */
    private var pendingRequest: Request? = null
    /**
     * True from submitting a drain until that drain finds the slot empty, so concurrent requests
     * reuse the running drain.
     */
    private var scheduled = false

    data class Ticket(
        val revision: Long,
        val activity: Long,
    )

    /** Captures the current revision and activity. */
    fun currentTicket(): Ticket = synchronized(lock) {
        Ticket(revision = revision.get(), activity = currentActivity)
    }

    /** Invalidates every queued release and records a new activity value. */
    fun invalidate() {
        synchronized(lock) {
            revision.incrementAndGet()
            currentActivity = markUse()
        }
    }

    /**
     * Queues a release. If [ticket] no longer matches the current revision, the
     * request is rejected atomically.
     */
    fun request(
        onlyUnused: Boolean,
        reason: String,
        nativeRequest: Boolean = true,
        ticket: Ticket = currentTicket(),
    ) {
        val shouldDrain = synchronized(lock) {
            // This return leaves request itself, since synchronized is inline; a stale ticket
            // neither queues nor schedules anything.
            if (ticket.revision != revision.get()) return
            val currentRevision = revision.get()
            val existing = pendingRequest?.takeIf { it.revision == currentRevision }
            pendingRequest = Request(
                revision = currentRevision,
                activity = ticket.activity,
                onlyUnused = onlyUnused && existing?.onlyUnused != false,
                reason = reason,
                native = nativeRequest || existing?.native == true,
            )
            if (scheduled) {
                false
            } else {
                scheduled = true
                true
            }
        }
        // Submitted outside the lock, so the executor is never called while the lock is held.
        if (shouldDrain) executor.execute { drain() }
    }

    private fun drain() {
        while (true) {
            val request = synchronized(lock) {
                val next = pendingRequest
                pendingRequest = null
                // Cleared in the same locked step that finds the slot empty, so a request arriving
                // right after sees false and schedules a new drain.
                if (next == null) {
                    scheduled = false
                }
                next
            } ?: return
            // Skip requests made stale by a later invalidate().
            if (request.revision == revision.get()) {
                release(
                    request.onlyUnused,
                    request.reason,
                    request.activity,
                    request.native,
                )
            }
        }
    }

    private data class Request(
        val revision: Long,
        val activity: Long,
        val onlyUnused: Boolean,
        val reason: String,
        val native: Boolean,
    )
}
