/*
 * Checks SingleFlightLruCache. Callers of one key and generation share a single running
 * computation. Only values whose status is cacheable are stored, and a lookup under another
 * generation misses. The least recently used entry is evicted to keep within the byte budget. A
 * caller that cancels leaves at once, and its lone producer sees the cancel through the flight's
 * token.
 */
package welderex.hub

import com.welderex.ciku.search.SearchStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SingleFlightLruCacheTest {

    /**
     * The cache reads the status to decide whether a value may be kept.
     */
    private data class Res(val status: SearchStatus, val text: String)

    /**
     * This is handed back to a cancelled caller, and the test compares it by identity.
     */
    private val cancelledRes = Res(SearchStatus.CANCELLED, "")

    /**
     * The arguments are the byte budget, a lambda that always answers 0, one reading each value's
     * status, and one giving cancelledRes.
     */
    private fun cache(maxBytes: Long = 1L shl 20) =
        SingleFlightLruCache<Res>(maxBytes, { 0L }, { it.status }, { cancelledRes })

    @Test
    fun concurrentCallersShareOneComputation() {
        val cache = cache()
        val computes = AtomicInteger()
        val callers = 8
        // All eight callers wait here, so they enter getOrLoad at about the same time.
        val start = CyclicBarrier(callers)
        val pool = Executors.newFixedThreadPool(callers)
        val results = (1..callers).map {
            pool.submit<Res> {
                start.await()
                cache.getOrLoad("k", 1L, null) {
                    computes.incrementAndGet()
                    // The sleep keeps the first computation running while the others arrive, so
                    // they must join it instead of starting their own.
                    Thread.sleep(300)
                    // The loader returns the value paired with the Long the call passed as its
                    // generation.
                    Res(SearchStatus.OK, "v") to 1L
                }
            }
        }.map { it.get(10, TimeUnit.SECONDS) }
        pool.shutdown()

        assertEquals(1, computes.get())
        assertTrue(results.all { it == Res(SearchStatus.OK, "v") })
        // The published value is now cached for the same generation.
        assertEquals(Res(SearchStatus.OK, "v"), cache.get("k", 1L))
    }

    @Test
    fun onlyCacheableValuesOfTheSameGenerationAreKeptWithinTheByteBudget() {
        // A one-character key costs 130 bytes, so two entries fit in 300 bytes and a third evicts.
        val cache = cache(maxBytes = 300L)
        var computes = 0
        fun load(key: String, gen: Long, status: SearchStatus = SearchStatus.OK) =
            cache.getOrLoad(key, gen, null) { computes++; Res(status, key) to gen }

        load("e", 1L, SearchStatus.INDEX_MISSING)
        load("e", 1L, SearchStatus.INDEX_MISSING)
        // INDEX_MISSING is not cacheable, so each load computes: the counter goes 1, then 2.
        assertEquals("a non-cacheable status is computed again", 2, computes)

        // These compute 3 and 4, and both entries fit: 2 × 130 = 260 of 300 bytes.
        load("a", 1L); load("b", 1L)
        load("a", 1L)
        assertEquals("a hit does not compute", 4, computes)
        // Same key, generation 2: a miss that computes a fifth time.
        load("a", 2L)
        assertEquals("another generation misses", 5, computes)

        load("c", 2L) // "b" is now least recently used and is evicted
        assertEquals(null, cache.get("b", 1L))
        assertEquals(Res(SearchStatus.OK, "a"), cache.get("a", 2L))
        assertEquals(Res(SearchStatus.OK, "c"), cache.get("c", 2L))
        // Two one-character entries, 2 × 130 = 260 bytes, stay within the 300-byte budget.
        assertEquals(260L, cache.getCurrentBytes())
    }

    @Test
    fun aCallerThatCancelsLeavesAndItsLoneProducerIsCancelled() {
        val cache = cache()
        val token = CancelToken()
        val producing = CountDownLatch(1)
        val producerSawCancel = CountDownLatch(1)
        val pool = Executors.newSingleThreadExecutor()
        val result = pool.submit<Res> {
            // The producer gets a flight token of its own, not the caller's token, and polls it.
            cache.getOrLoad("k", 1L, token) { flightToken ->
                producing.countDown()
                // This loops until the flight is cancelled, which only the sole caller's cancel
                // brings about here.
                while (!flightToken.isCancelled()) Thread.sleep(5)
                producerSawCancel.countDown()
                Res(SearchStatus.OK, "late") to 1L
            }
        }
        // Waiting for the producer to start makes the cancel hit a running flight.
        assertTrue(producing.await(5, TimeUnit.SECONDS))
        token.cancel()

        assertTrue(producerSawCancel.await(5, TimeUnit.SECONDS))
        // The caller gets the exact value of the cancelled-value lambda, not the producer's late
        // value.
        assertSame(cancelledRes, result.get(5, TimeUnit.SECONDS))
        pool.shutdown()
        // The cancelled producer's value is not stored.
        assertEquals(null, cache.get("k", 1L))
    }
}
