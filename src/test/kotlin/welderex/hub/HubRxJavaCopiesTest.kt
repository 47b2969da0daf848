/*
 * Each test builds one of the hub package's operators over RxJava 2 sources or commons-lang3
 * consumers. It subscribes a test observer or calls the operator directly. Then it checks the
 * values, the terminal signal, the order of side effects, and that an error thrown inside arrives
 * as the same instance.
 */
package welderex.hub

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.BiPredicate
import io.reactivex.functions.Consumer
import io.reactivex.observers.TestObserver
import io.reactivex.parallel.ParallelFlowable
import org.apache.commons.lang3.function.FailableBiConsumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import java.util.concurrent.Callable

class HubRxJavaCopiesTest {

    @Test
    fun completableFromCallableCompletesAfterTheCallOrFailsWithItsError() {
        var calls = 0
        // The callable runs once for the one subscription, and the Completable completes after it.
        CompletableFromCallable(Callable { calls++ }).test().assertComplete()
        assertEquals(1, calls)

        val failure = IOException("boom")
        // The exception thrown by the callable reaches the observer unchanged.
        CompletableFromCallable(Callable<Any> { throw failure }).test().assertError(failure)
    }

    @Test
    fun doOnLifecycleObservableRunsTheCallbacksAroundTheSignals() {
        val events = mutableListOf<String>()
        // Records when downstream sees completion, so its place among the callbacks can be
        // checked.
        val observer = object : TestObserver<Void>() {
            override fun onComplete() {
                events += "downstream complete"
                super.onComplete()
            }
        }
        DoOnLifecycleObservable(
            Completable.complete(),
            Consumer { events += "subscribe" },
            Consumer { events += "error" },
            Action { events += "complete" },
            Action { events += "after terminate" },
            Action { events += "finally" },
            Action { events += "dispose" },
        ).subscribe(observer)

        observer.assertComplete()
        // For a normal completion the asserted order is subscribe, complete, after terminate,
        // downstream completion, then finally. The error and dispose callbacks never run.
        assertEquals(listOf("subscribe", "complete", "after terminate", "downstream complete", "finally"), events)
    }

    @Test
    fun filterSingleEmitsThePredicateOfValueAndFixedValue() {
        val equal = BiPredicate<Any, Any> { a, b -> a == b }
        // Emits the predicate applied to the source value and the fixed value: 3 == 3 gives true,
        // and 4 against 3 gives false.
        FilterSingle(Single.just(3), 3, equal).test().assertResult(true)
        FilterSingle(Single.just(4), 3, equal).test().assertResult(false)

        val failure = IllegalArgumentException("bad")
        // A throwing predicate yields that error and no value.
        FilterSingle(Single.just(3), 3, BiPredicate<Any, Any> { _, _ -> throw failure }).test()
            .assertNoValues().assertError(failure)
    }

    @Test
    fun forwardingSinglePassesTheSourceThrough() {
        ForwardingSingle(Single.just("x")).test().assertResult("x")
    }

    @Test
    fun sortedMergeFlowableMergesOneListPerRailInOrderUnderBackpressure() {
        val rails = ParallelFlowable.fromArray(
            Flowable.just(listOf(1, 4, 7)),
            Flowable.just(listOf(2, 5)),
            Flowable.just(listOf(3, 6, 8)),
        )
        // Each rail emits one sorted list. test(3) requests only three items, so 1, 2, 3 arrive
        // and the stream stays open.
        val subscriber = SortedMergeFlowable(rails, Comparator<Int> { a, b -> a.compareTo(b) }).test(3)
        subscriber.assertValues(1, 2, 3).assertNotComplete()

        // Requesting the rest delivers 4 through 8 in ascending order, and then the stream
        // completes.
        subscriber.requestMore(Long.MAX_VALUE)
        subscriber.assertResult(1, 2, 3, 4, 5, 6, 7, 8)
    }

    @Test
    fun chainedBiConsumerRunsBothInOrderAndStopsAtAFailure() {
        val calls = mutableListOf<String>()
        val first = FailableBiConsumer<Any, Any, Throwable> { t, u -> calls += "first $t $u" }
        val second = FailableBiConsumer<Any, Any, Throwable> { t, u -> calls += "second $t $u" }
        val third = FailableBiConsumer<Any, Any, Throwable> { t, u -> calls += "third $t $u" }

        @Suppress("UNCHECKED_CAST")
        (ChainedBiConsumer(first, second).andThen(third) as FailableBiConsumer<Any, Any, Throwable>).accept("a", 1)
        assertEquals(listOf("first a 1", "second a 1", "third a 1"), calls)

        calls.clear()
        val failure = IOException("checked")
        val failing = FailableBiConsumer<Any, Any, Throwable> { _, _ -> throw failure }
        // The first consumer throws a checked IOException; the same instance propagates, and the
        // second consumer never runs.
        val thrown = assertThrows(IOException::class.java) { ChainedBiConsumer(failing, second).accept("b", 2) }
        assertSame(failure, thrown)
        assertEquals(emptyList<String>(), calls)
    }
}
