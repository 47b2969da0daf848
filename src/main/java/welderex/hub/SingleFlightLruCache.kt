package welderex.hub

import com.welderex.ciku.search.SearchStatus

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keyed single-flight LRU cache.
 *
 * Entries are stamped with a caller-supplied generation; a lookup with another
 * generation misses and drops the stale entry. Misses are collapsed: concurrent
 * callers for one key await a single producer whose result or failure is
 * published to them.
 *
 * Closing this cache cancels every in-flight producer, and callers then get the
 * caller-provided cancelled placeholder. Post-close callers neither compute nor
 * publish.
 *
 * Every live cache is registered weakly so that
 * [SingleFlightLruCache.totalBytesAndClear] and
 * [SingleFlightLruCache.describeAll] can reach it.
 */
class SingleFlightLruCache<V>(
    private val maxBytes: Long,
    private val sizeOf: (V) -> Long,
    private val statusOf: (V) -> SearchStatus,
    private val cancelled: () -> V,
) {
    private class Entry<V>(val value: V, val generation: Long, val bytes: Long)

    private class Flight<V>(val epoch: Long) {
        @Volatile var result: V? = null
        @Volatile var failure: Throwable? = null
        val latch = CountDownLatch(1)
        val cancel = CancelToken()
        val waiters = AtomicInteger(0)
        private var open = true

        @Synchronized
        fun tryAcquire(): Boolean {
            // A finished, cancelled or abandoned flight is never joined, so the caller starts a
            // fresh one instead.
            if (!open || cancel.isCancelled() || latch.count == 0L) return false
            waiters.incrementAndGet()
            return true
        }

        fun release() {
            val last = synchronized(this) {
                check(waiters.get() > 0)
                // Closing under the same lock as tryAcquire means no caller can join after the
                // last waiter has left and the producer is being cancelled.
                if (waiters.decrementAndGet() == 0) { open = false; true } else false
            }
            // The producer token is cancelled only once every caller, owner included, has
            // released.
            if (last) cancel.cancel()
        }
    }

    @Volatile private var closed = false
    private var epoch = 0L
    /**
     * Access order is on, so iteration runs from least to most recently used, and get() promotes a
     * hit.
     */
    private var entries = LinkedHashMap<String, Entry<V>>(16, 0.75f, true)
    private var currentBytes = 0L
    private var hitCount = 0L
    private var missCount = 0L
    private val flights = ConcurrentHashMap<String, Flight<V>>()

    /** Lookup: matching generation promotes to MRU and counts a hit; a stale
     *  entry is dropped; any miss counts. */
    @Synchronized
    fun get(key: String, generation: Long): V? {
        val e = entries[key]
        if (e != null && e.generation == generation) {
            hitCount++
            return e.value
        }
        if (e != null) { entries.remove(key); currentBytes -= e.bytes }
        missCount++
        return null
    }

    /** Stores a value and evicts least recently used entries down to the
     *  budget. Skipped after close, when a clear happened since the flight
     *  began, or when the key overhead plus the value size cannot fit the
     *  budget. */
    @Synchronized
    private fun putEntry(key: String, value: V, generation: Long, epoch: Long) {
        if (closed || this.epoch != epoch) return
        val overhead = key.length * 2L + 128L
        val valueBytes = sizeOf(value).coerceAtLeast(0L)
        // The check is written as a subtraction so that overhead plus value size cannot overflow.
        // For example, a 10-character key costs 148 bytes of overhead.
        if (overhead > maxBytes || valueBytes > maxBytes - overhead) return
        val bytes = overhead + valueBytes
        entries.remove(key)?.let { currentBytes -= it.bytes }
        entries[key] = Entry(value, generation, bytes)
        currentBytes += bytes
        val it = entries.iterator()
        // The new entry sits at the tail and never exceeds maxBytes on its own, so eviction stops
        // before reaching it.
        while (currentBytes > maxBytes && it.hasNext()) {
            val oldest = it.next()
            currentBytes -= oldest.value.bytes
            it.remove()
        }
    }

    /** Drops all entries and starts a new epoch, so values from flights begun
     *  earlier are not stored. */
    @Synchronized
    fun clear() {
        epoch++
        entries = LinkedHashMap(16, 0.75f, true)
        currentBytes = 0L
    }

    /** Disposal: marks the cache closed, drops entries, unregisters it and
     *  cancels every in-flight producer. */
    fun close() {
        // Closing and clearing under the cache lock makes any later putEntry see either closed or
        // a new epoch.
        synchronized(this) { closed = true; clear() }
        synchronized(ALL_CACHES) { ALL_CACHES.remove(this) }
        for (flight in flights.values) flight.cancel.cancel()
    }

    /** Single-flight read-through. Concurrent missers collapse onto one producer
     *  whose completion is published to every waiter. Only values whose status
     *  is cacheable and whose producer was not cancelled are stored. A waiter
     *  that receives a CANCELLED result while its own token is still live tries
     *  again. Returns the caller's cancelled placeholder once this cache is
     *  closed or `cancel` fires. */
    fun getOrLoad(key: String, generation: Long, cancel: CancelToken?,
                  compute: (CancelToken) -> Pair<V, Long>): V {
        if (closed || cancel?.isCancelled() == true) return cancelled()
        get(key, generation)?.let { return it }
        while (true) {
            if (closed || cancel?.isCancelled() == true) return cancelled()
            // Epoch at flight start: a clear during the flight keeps its
            // result out of the cache.
            val flightEpoch = synchronized(this) { epoch }
            val created = Flight<V>(flightEpoch)
            // Only the caller whose own Flight was inserted becomes the owner; everyone else joins
            // the existing one.
            val flight = flights.putIfAbsent(key, created) ?: created
            if (!flight.tryAcquire()) {
                // The flight is removed only if it is still the mapped one, so a newer flight is
                // left alone.
                flights.remove(key, flight)
                continue
            }
            // Both the cancel hook and the finally block call release, so this guard keeps the
            // waiter count from being decremented twice.
            val released = AtomicBoolean(false)
            val release: () -> Unit = {
                if (released.compareAndSet(false, true)) flight.release()
            }
            val owner = flight === created
            val hook: () -> Unit = { release() }
            // If this caller cancels while waiting, it leaves the flight at once, and the producer
            // is cancelled when this was the last waiter.
            cancel?.register(hook)
            try {
                if (closed || cancel?.isCancelled() == true) {
                    // The owner must still publish and count down, or joined waiters would poll
                    // until their own exit.
                    if (owner) { flight.result = cancelled(); flights.remove(key, flight); flight.latch.countDown() }
                    return cancelled()
                }
                if (owner) {
                    return try {
                        // The producer runs on the flight's token, not the caller's, so one caller
                        // leaving does not stop it while others wait.
                        val (value, produceStamp) = compute(flight.cancel)
                        flight.result = value
                        if (!flight.cancel.isCancelled() && statusOf(value).cacheable)
                            // The entry is stamped with the producer's generation, not the
                            // requested one.
                            putEntry(key, value, produceStamp, flight.epoch)
                        if (closed || cancel?.isCancelled() == true || flight.cancel.isCancelled()) cancelled() else value
                    } catch (t: Throwable) { flight.failure = t; throw t }
                    finally { flights.remove(key, flight); flight.latch.countDown() }
                }
                // Join the in-flight producer and await its result.
                val joined = awaitFlight(flight, cancel) ?: return cancelled()
                // The flight was cancelled because its other callers left, but this caller still
                // wants a value, so it retries with a new flight.
                if (statusOf(joined) == SearchStatus.CANCELLED && cancel?.isCancelled() != true) {
                    continue
                }
                return joined
            }
            finally {
                cancel?.unregister(hook)
                release()
            }
        }
    }

    /** Blocks until the producer publishes, polling every [WAIT_INTERVAL_MS].
     *  Returns null when this cache is closed or `cancel` fires first. Producer
     *  failures are rethrown to every waiter. */
    private fun awaitFlight(flight: Flight<V>, cancel: CancelToken?): V? {
        while (!flight.latch.await(WAIT_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
            if (closed) return null
            if (cancel?.isCancelled() == true) return null
        }
        // On failure the result stays null, so the failure is checked first.
        flight.failure?.let { throw it }
        return flight.result
    }

    @Synchronized
    fun describe(): String {
        val total = missCount + hitCount
        // For example, 3 hits and 1 miss give 75.0.
        val ratio = if (total == 0L) 0.0 else hitCount * 100.0 / total
        return "entries=${entries.size} bytes=$currentBytes/$maxBytes hit=$hitCount " +
                "miss=$missCount rate=${"%.1f".format(ratio)}% estimated=true flights=${flights.size}"
    }

    @Synchronized
    fun getCurrentBytes(): Long = currentBytes

    companion object {
        /** Waiter poll interval; a waiter rechecks shutdown and its own
         *  cancellation at most this long apart. */
        private const val WAIT_INTERVAL_MS = 10L

        /**
         * Weak keys let unreachable caches drop out without close. WeakHashMap is not thread-safe,
         * hence the lock.
         */
        private val ALL_CACHES = WeakHashMap<SingleFlightLruCache<*>, Boolean>()

        fun totalBytesAndClear(): Long {
            var bytes = 0L
            // A snapshot is taken so that each cache's own lock is acquired only after the
            // registry lock is released.
            for (cache in synchronized(ALL_CACHES) { ALL_CACHES.keys.toList() }) {
                bytes += cache.getCurrentBytes()
                cache.clear()
            }
            return bytes
        }

        fun describeAll(): String =
            synchronized(ALL_CACHES) { ALL_CACHES.keys.toList() }
                .joinToString("\n") { "cache: ${it.describe()}" }
    }

    init { synchronized(ALL_CACHES) { ALL_CACHES[this] = true } }
}
