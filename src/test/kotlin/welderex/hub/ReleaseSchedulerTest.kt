/*
 * Checks that ReleaseScheduler merges requests into one drain task posted to its executor, and
 * that invalidate drops both queued requests and those carrying an older ticket.
 */
package welderex.hub

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.Executor

class ReleaseSchedulerTest {
    /**
     * These are the tasks the scheduler posts. None runs until a test removes and runs it, so
     * requests made before that point can be seen merging.
     */
    private val queued = ArrayList<Runnable>()
    private val released = ArrayList<String>()
    /**
     * Each release is recorded as its four arguments joined by spaces, so one string compare
     * covers them all; the second lambda always answers 7.
     */
    private val scheduler = ReleaseScheduler(Executor { queued.add(it) }, { 7L }) { onlyUnused, reason, activity, native ->
        released.add("$onlyUnused $reason $activity $native")
    }

    @Test
    fun requestsBeforeTheDrainMergeIntoOneRelease() {
        scheduler.request(onlyUnused = true, reason = "first", nativeRequest = false)
        scheduler.request(onlyUnused = false, reason = "second", nativeRequest = true)
        assertEquals(1, queued.size)
        queued.removeAt(0).run()
        // (true, first, false) and (false, second, true) merge into false, second, true.
        assertEquals(listOf("false second 0 true"), released)
    }

    @Test
    fun invalidateDropsQueuedAndStaleRequests() {
        // The ticket is taken before invalidate, so it is stale afterwards.
        val ticket = scheduler.currentTicket()
        scheduler.request(onlyUnused = true, reason = "queued")
        scheduler.invalidate()
        scheduler.request(onlyUnused = true, reason = "stale", ticket = ticket)
        // The drain posted for the request made before invalidate runs and releases nothing.
        queued.removeAt(0).run()
        assertEquals(emptyList<String>(), released)
        scheduler.request(onlyUnused = true, reason = "fresh")
        // This new task shows the earlier drain cleared the pending state. A left-out
        // nativeRequest comes through as true.
        queued.removeAt(0).run()
        assertEquals(listOf("true fresh 7 true"), released)
    }
}
