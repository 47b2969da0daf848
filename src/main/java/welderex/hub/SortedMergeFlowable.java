/*
 * Merges the lists emitted by the rails of a ParallelFlowable into one stream ordered by the
 * comparator. Each rail's InnerSubscriber requests unbounded items and stores its latest list in
 * its own slot. Once every rail has delivered a list, the coordinator repeatedly emits the
 * smallest head element across all lists, within downstream demand. The coordinator's own
 * AtomicInteger value serializes drain, while remaining counts rails still to deliver. The output
 * is fully sorted only when each rail's list is already sorted by the same comparator.
 */
package welderex.hub;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.parallel.ParallelFlowable;
import io.reactivex.plugins.RxJavaPlugins;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SortedMergeFlowable<T> extends Flowable<T> {

    final ParallelFlowable<List<T>> sources;

    final Comparator<? super T> comparator;

    public SortedMergeFlowable(
            ParallelFlowable<List<T>> source, Comparator<? super T> comparator) {
        this.sources = source;
        this.comparator = comparator;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> subscriber) {
        MergeCoordinator<T> coordinator = new MergeCoordinator<T>(subscriber, sources.parallelism(), comparator);
        subscriber.onSubscribe(coordinator);
        sources.subscribe(coordinator.subscribers);
    }

    static final class MergeCoordinator<T> extends AtomicInteger implements Subscription {

        private static final long serialVersionUID = 3481980673745556697L;

        /**
         * Outstanding downstream demand. request adds to it and drain subtracts what it emitted;
         * Long.MAX_VALUE means unbounded and is never reduced.
         */
        final AtomicLong requested;

        /**
         * Counts rails that have not yet delivered a list. request and innerNext start drain only
         * once it reaches zero; an error starts drain regardless.
         */
        final AtomicInteger remaining;

        final Subscriber<? super T> subscriber;

        final InnerSubscriber<T>[] subscribers;

        final Comparator<? super T> comparator;

        /**
         * Holds the first error from any rail or from the comparator.
         */
        final AtomicReference<Throwable> error;

        /**
         * Slot j holds the list delivered by rail j. Slots are set to null on cancel, error or
         * completion.
         */
        final List<T>[] queues;

        /**
         * Read position in each rail's list; indices[j] equal to queues[j].size() means rail j is
         * exhausted.
         */
        final int[] indices;

        volatile boolean cancelled;

        /**
         * Creates one InnerSubscriber per rail with its index, so each rail writes only its own
         * queue slot.
         */
        MergeCoordinator(Subscriber<? super T> subscriber, int parallelism, Comparator<? super T> comparator) {
            this.requested = new AtomicLong();
            this.remaining = new AtomicInteger();
            this.error = new AtomicReference<Throwable>();
            this.subscriber = subscriber;
            this.comparator = comparator;
            @SuppressWarnings("unchecked")
            InnerSubscriber<T>[] inners = new InnerSubscriber[parallelism];
            for (int i = 0; i < parallelism; i++) {
                inners[i] = new InnerSubscriber<T>(this, i);
            }
            this.subscribers = inners;
            this.queues = new List[parallelism];
            this.indices = new int[parallelism];
            // For example, with 3 rails the third delivered list brings the count to zero and
            // triggers the merge.
            this.remaining.lazySet(parallelism);
        }

        @Override
        public void request(long n) {
            // validate rejects zero or negative n. BackpressureHelper.add caps the sum at
            // Long.MAX_VALUE.
            if (SubscriptionHelper.validate(n)) {
                BackpressureHelper.add(requested, n);

                // Before every rail has delivered, demand is only recorded; the final innerNext
                // call drains it.
                if (remaining.get() == 0) {
                    drain();
                }
            }
        }

        @Override
        public void cancel() {
            if (!cancelled) {
                cancelled = true;

                cancelAll();

                // If no drain is running, the queues are cleared here; otherwise the running drain
                // sees cancelled and clears them itself. The counter is left nonzero, so any later
                // drain call returns at once.
                if (getAndIncrement() == 0) {
                    Arrays.fill(queues, null);
                }
            }
        }

        void cancelAll() {
            for (InnerSubscriber<T> inner : subscribers) {
                inner.cancel();
            }
        }

        /**
         * The rail whose decrement brings remaining to zero is the one that starts the merge.
         */
        void innerNext(List<T> value, int index) {
            queues[index] = value;
            if (remaining.decrementAndGet() == 0) {
                drain();
            }
        }

        void onInnerError(Throwable ex) {
            // Only the first error is stored and drives drain. A different later error goes to
            // RxJavaPlugins.onError, while the same instance is not reported twice.
            if (error.compareAndSet(null, ex)) {
                drain();
            } else {
                if (ex != error.get()) {
                    RxJavaPlugins.onError(ex);
                }
            }
        }

        @SuppressWarnings("unchecked")
        void drain() {
            // Only the caller that moves the counter from 0 runs the loop. Other callers only
            // increment it, so the running loop makes another pass.
            if (getAndIncrement() != 0) {
                return;
            }

            int missed = 1;
            Subscriber<? super T> downstream = subscriber;

            List<T>[] queues = this.queues;
            int[] indices = this.indices;
            int n = indices.length;

            for (;;) {

                long r = requested.get();
                long e = 0L;

                // Each pass of this loop emits at most one element, up to r elements in total.
                while (e != r) {

                    if (cancelled) {
                        Arrays.fill(queues, null);
                        return;
                    }

                    Throwable ex = error.get();
                    if (ex != null) {
                        cancelAll();
                        Arrays.fill(queues, null);

                        downstream.onError(ex);
                        return;
                    }

                    T min = null;
                    int minIndex = -1;

                    // Scans the current head of each rail. On a tie the earlier rail keeps the
                    // slot, because min is replaced only when the comparator returns a positive
                    // value. Example: heads 5, 3, 3 select rail 1.
                    for (int j = 0; j < n; j++) {

                        List<T> list = queues[j];
                        int idx = indices[j];

                        if (list.size() == idx) {
                            continue;
                        } else {
                            if (min == null) {
                                min = list.get(idx);
                                minIndex = j;
                            } else {
                                T candidate = list.get(idx);
                                try {
                                    if (comparator.compare(min, candidate) > 0) {
                                        min = candidate;
                                        minIndex = j;
                                    }
                                } catch (Throwable exc) {
                                    Exceptions.throwIfFatal(exc);
                                    cancelAll();
                                    Arrays.fill(queues, null);

                                    if (!error.compareAndSet(null, exc)) {
                                        RxJavaPlugins.onError(exc);
                                    }
                                    downstream.onError(error.get());
                                    return;
                                }
                            }
                        }
                    }

                    // No rail has a remaining element, so every list is exhausted and the stream
                    // completes.
                    if (min == null) {

                        Arrays.fill(queues, null);
                        downstream.onComplete();
                        return;
                    }

                    downstream.onNext(min);

                    indices[minIndex]++;

                    e++;
                }

                // Demand is used up, but cancellation, errors and exhaustion are still checked.
                // This lets completion be signalled even with r equal to 0, without waiting for
                // another request.
                if (e == r) {

                    if (cancelled) {
                        Arrays.fill(queues, null);
                        return;
                    }
                    Throwable ex = error.get();
                    if (ex != null) {
                        cancelAll();
                        Arrays.fill(queues, null);

                        downstream.onError(ex);
                        return;
                    }

                    boolean empty = true;
                    for (int j = 0; j < n; j++) {
                        if (indices[j] != queues[j].size()) {
                            empty = false;
                            break;
                        }
                    }

                    if (empty) {
                        Arrays.fill(queues, null);
                        downstream.onComplete();
                        return;
                    }
                }

                // Unbounded demand stays at Long.MAX_VALUE and is never decremented.
                if (e != 0 && r != Long.MAX_VALUE) {
                    requested.addAndGet(-e);
                }

                // If no call arrived during the pass, the handled count is subtracted and the loop
                // exits at zero; otherwise it runs again with the new count.
                int w = get();
                if (w == missed) {
                    missed = addAndGet(-missed);
                    if (missed == 0) {
                        break;
                    }
                } else {
                    missed = w;
                }
            }
        }
    }

    /**
     * One subscriber per rail. It keeps its Subscription in the AtomicReference so it can be
     * cancelled, and forwards each list together with its rail index.
     */
    static final class InnerSubscriber<T>
    extends AtomicReference<Subscription>
    implements FlowableSubscriber<List<T>> {

        private static final long serialVersionUID = 6751017204873808094L;

        final MergeCoordinator<T> parent;

        final int index;

        InnerSubscriber(MergeCoordinator<T> parent, int index) {
            this.parent = parent;
            this.index = index;
        }

        @Override
        public void onSubscribe(Subscription s) {
            // setOnce keeps only the first Subscription. Each rail is asked for unbounded items
            // because the coordinator stores whole lists.
            if (SubscriptionHelper.setOnce(this, s)) {
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(List<T> t) {
            parent.innerNext(t, index);
        }

        @Override
        public void onError(Throwable t) {
            parent.onInnerError(t);
        }

        /**
         * Completion is not forwarded; the merge ends when the lists are exhausted. A rail that
         * completes without a list keeps remaining above zero, so no items are emitted.
         */
        @Override
        public void onComplete() {
            // ignored
        }

        void cancel() {
            SubscriptionHelper.cancel(this);
        }
    }

}
