/*
 * Wraps a Completable source so that user callbacks run at each lifecycle event: subscription,
 * error, completion, after termination, finally and disposal. subscribeActual places an inner
 * observer between the source and the downstream. That observer runs the matching callback before
 * forwarding each signal. It also holds the upstream Disposable, so it can mark itself dead when
 * the onSubscribe callback fails.
 */
package welderex.hub;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.plugins.RxJavaPlugins;

public final class DoOnLifecycleObservable extends Completable {

    final CompletableSource source;
    final Consumer<? super Disposable> onSubscribe;
    final Consumer<? super Throwable> onError;
    final Action onComplete;
    final Action onAfterTerminate;
    final Action onFinally;
    final Action onDispose;

    public DoOnLifecycleObservable(CompletableSource source,
                                   Consumer<? super Disposable> onSubscribe,
                                   Consumer<? super Throwable> onError,
                                   Action onComplete,
                                   Action onAfterTerminate,
                                   Action onFinally,
                                   Action onDispose) {
        this.source = source;
        this.onSubscribe = onSubscribe;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onAfterTerminate = onAfterTerminate;
        this.onFinally = onFinally;
        this.onDispose = onDispose;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        source.subscribe(new DoOnLifecycleObserver(observer));
    }

    final class DoOnLifecycleObserver implements CompletableObserver, Disposable {
        final CompletableObserver downstream;

        Disposable upstream;

        DoOnLifecycleObserver(CompletableObserver actual) {
            this.downstream = actual;
        }

        /**
         * Runs after the downstream has been signalled, so a failure here can only go to the
         * global RxJava error handler.
         */
        void runFinally() {
            try {
                onFinally.run();
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                RxJavaPlugins.onError(ex);
            }
        }

        @Override public void onError(Throwable t) {
            // A failed onSubscribe callback marks upstream DISPOSED and has already errored the
            // downstream, so a later error goes to the global handler instead.
            if (upstream == DisposableHelper.DISPOSED) {
                RxJavaPlugins.onError(t);
                return;
            }
            // If onError throws, onAfterTerminate is skipped and the downstream gets a
            // CompositeException of the original and the new error.
            try {
                onError.accept(t);
                onAfterTerminate.run();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                t = new CompositeException(t, e);
            }

            downstream.onError(t);

            runFinally();
        }

        @Override public void onComplete() {
            if (upstream == DisposableHelper.DISPOSED) {
                return;
            }
            try {
                onComplete.run();
                onAfterTerminate.run();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                downstream.onError(e);
                return;
            }

            downstream.onComplete();

            runFinally();
        }

        @Override
        public void onSubscribe(Disposable d) {
            try {
                onSubscribe.accept(d);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                // Disposes the source and errors the downstream through an empty Disposable, since
                // downstream.onSubscribe has not been called yet.
                d.dispose();
                upstream = DisposableHelper.DISPOSED;
                EmptyDisposable.error(e, downstream);
                return;
            }

            // validate rejects a second subscription, disposing it and reporting the protocol
            // violation.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }

        @Override
        public void dispose() {
            // onDispose runs before the upstream is disposed; its failures go to the global
            // handler so disposal still goes ahead.
            try {
                onDispose.run();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                RxJavaPlugins.onError(e);
            }
            upstream.dispose();
        }
    }
}
