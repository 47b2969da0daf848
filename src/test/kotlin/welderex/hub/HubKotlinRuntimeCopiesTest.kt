package welderex.hub

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Tests the hub package's own lazy, random, continuation and coroutine-context classes through the
 * standard Kotlin interfaces. The two lazy classes are built by reflection and read from a fixed
 * thread pool. Each result is waited for at most 10 s, so a deadlock fails the test instead of
 * hanging it.
 */
class HubKotlinRuntimeCopiesTest {

    // SafeLazy and SynchronizedLazy are file-private classes, so they are built by reflection.
    @Suppress("UNCHECKED_CAST")
    private fun <T> newLazy(className: String, initializer: () -> T): Lazy<T> {
        val type = Class.forName("welderex.hub.$className")
        // SynchronizedLazy's constructor takes the initializer and a lock object; here the lock is
        // passed as null.
        val constructor = if (className == "SynchronizedLazy") {
            type.getDeclaredConstructor(Function0::class.java, Any::class.java)
        } else {
            type.getDeclaredConstructor(Function0::class.java)
        }
        constructor.isAccessible = true
        val args: Array<Any?> = if (className == "SynchronizedLazy") arrayOf(initializer, null) else arrayOf(initializer)
        return constructor.newInstance(*args) as Lazy<T>
    }

    private fun <T> readConcurrently(threads: Int, lazy: Lazy<T>): List<T> {
        val pool = Executors.newFixedThreadPool(threads)
        try {
            // One task per thread reads lazy.value; shutdownNow in finally stops the pool even
            // when a get times out.
            return (1..threads).map { pool.submit<T> { lazy.value } }.map { it.get(10, TimeUnit.SECONDS) }
        } finally {
            pool.shutdownNow()
        }
    }

    @Test
    fun safeLazyHandsEveryRacingCallerTheFirstStoredValue() {
        val threads = 4
        val barrier = CyclicBarrier(threads)
        val runs = AtomicInteger()
        // Every caller is held inside the initializer until all have entered it, so they race.
        val lazy = newLazy("SafeLazy") {
            // The barrier has one party per thread, so no initializer run finishes until all four
            // callers are inside it.
            barrier.await(10, TimeUnit.SECONDS)
            Any().also { runs.incrementAndGet() }
        }

        val results = readConcurrently(threads, lazy)

        // All four initializer runs happened, yet every caller got the same object: the first
        // stored value wins.
        assertEquals(threads, runs.get())
        assertTrue(results.all { it === results[0] })
        assertSame(results[0], lazy.value)
        assertTrue(lazy.isInitialized())
    }

    @Test
    fun synchronizedLazyRunsItsInitializerOnceAndRetriesAfterAFailure() {
        val runs = AtomicInteger()
        val lazy = newLazy("SynchronizedLazy") {
            // The first run fails. Later runs sleep 20 ms, which keeps the four concurrent readers
            // overlapping.
            if (runs.incrementAndGet() == 1) throw IllegalStateException("first run fails")
            Thread.sleep(20)
            Any()
        }
        assertThrows(IllegalStateException::class.java) { lazy.value }
        // The failed run stored nothing, so toString reports the value as not initialized.
        assertEquals("Lazy value not initialized yet.", lazy.toString())

        val results = readConcurrently(4, lazy)

        // After the failure, exactly one more run served all four concurrent readers.
        assertEquals(2, runs.get())
        assertTrue(results.all { it === results[0] })
    }

    @Test
    fun threadLocalRandomSourceDrawsWithinTheRequestedBounds() {
        val random: kotlin.random.Random = ThreadLocalRandomSource()
        repeat(1000) {
            // The upper bounds are exclusive. nextInt(5, 8) gives 5..7, nextLong(-4, -1) gives
            // -4..-2, and nextBits(3) gives 0..7.
            assertTrue(random.nextInt(5, 8) in 5..7)
            assertTrue(random.nextLong(3) in 0L..2L)
            assertTrue(random.nextLong(-4, -1) in -4L..-2L)
            assertTrue(random.nextDouble(2.0).let { it >= 0.0 && it < 2.0 })
            assertTrue(random.nextBits(3) in 0..7)
        }
    }

    @Test
    fun completedContinuationRefusesEveryUse() {
        val continuation = CompletedContinuation.INSTANCE
        // Both reading the context and resuming must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { continuation.context }
        assertThrows(IllegalStateException::class.java) { continuation.resumeWith(Result.success(Unit)) }
    }

    private object NameKey : CoroutineContext.Key<Name>

    private class Name(val text: String) : CoroutineContextElement(NameKey)

    @Test
    fun coroutineContextElementIsFoundByItsKey() {
        val name = Name("a")
        /**
         * Adding EmptyCoroutineContext leaves the element itself; removing its own key leaves
         * EmptyCoroutineContext; fold visits only this one element.
         */
        assertSame(name, (name + EmptyCoroutineContext)[NameKey])
        assertSame(EmptyCoroutineContext, name.minusKey(NameKey))
        assertEquals(listOf("a"), name.fold(emptyList<String>()) { acc, e -> acc + (e as Name).text })
        /**
         * Passed to runBlocking, the element is found in the running coroutine's context.
         */
        runBlocking(name) { assertSame(name, coroutineContext[NameKey]) }
    }
}
