/*
 * Combines several yb2 sources through zipper into one result for an sb2 observer. subscribeActual
 * copies the sources into an array. An empty set, a null source or a failure while iterating ends
 * in an error. A lone source is mapped through zipper directly. Otherwise, a ZipCoordinator is
 * subscribed downstream first, and each source is then attached to its matching coordinator
 * observer, in iteration order.
 */
package welderex.hub;

import io.reactivex.internal.disposables.EmptyDisposable;

import java.util.Arrays;
import java.util.NoSuchElementException;

public final class ZipSingles<T, R> extends SingleBase<R> {

    final Iterable<? extends yb2<? extends T>> sources;

    final ZipFunction<? super Object[], ? extends R> zipper;

    public ZipSingles(Iterable<? extends yb2<? extends T>> sources,
                                ZipFunction<? super Object[], ? extends R> zipper) {
        this.sources = sources;
        this.zipper = zipper;
    }

    @Override
    protected void subscribeActual(sb2<? super R> observer) {
        yb2<? extends T>[] array = new yb2[8];
        int n = 0;
        try {
            for (yb2<? extends T> element : sources) {
                if (element == null) {
                    EmptyDisposable.error(new NullPointerException("One of the sources is null"), observer);
                    return;
                }
                if (n == array.length) {
                    // The array grows by a quarter when full: 8 becomes 10, then 12, then 15. It
                    // starts at 8, so the increment is never zero.
                    array = Arrays.copyOf(array, n + (n >> 2));
                }
                array[n++] = element;
            }
        } catch (Throwable ex) {
            lb0.b(ex);
            // Failures while iterating the sources reach the observer as an error instead of
            // escaping subscribeActual.
            EmptyDisposable.error(ex, observer);
            return;
        }

        if (n == 0) {
            EmptyDisposable.error(new NoSuchElementException(), observer);
            return;
        }
        if (n == 1) {
            // A single source skips the coordinator. ZipMapper maps its value, so the observer
            // still gets zipper's output.
            array[0].a(new SingleMapping.SingleMapObserver<T, R>(observer, new ZipMapper()));
            return;
        }

        ZipCoordinators.ZipCoordinator<T, R> parent = new ZipCoordinators.ZipCoordinator<T, R>(observer, n, zipper);
        // onSubscribe runs before any source is attached, so the observer can dispose during the
        // loop. The isDisposed check then stops further subscriptions.
        observer.onSubscribe(parent);

        for (int i = 0; i < n; i++) {
            if (parent.isDisposed()) {
                return;
            }
            array[i].a(parent.observers[i]);
        }
    }

    final class ZipMapper implements ZipFunction<T, R> {
        @Override
        public R apply(T t) throws Exception {
            // Wraps the lone value in a one-element array, the same shape zipper receives when
            // there are several sources.
            return jm1.f(zipper.apply(new Object[] { t }), "The zipper returned a null value");
        }
    }
}
