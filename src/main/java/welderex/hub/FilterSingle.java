/*
 * Turns a Single into a Single<Boolean> by testing its success value against a fixed comparison
 * value with a BiPredicate. subscribeActual subscribes the source with an inner observer. That
 * observer passes the subscription and errors straight downstream and replaces the success value
 * with the predicate's result.
 */
package welderex.hub;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiPredicate;

public final class FilterSingle<T> extends Single<Boolean> {

    final SingleSource<T> source;

    final Object value;

    final BiPredicate<Object, Object> predicate;

    public FilterSingle(SingleSource<T> source, Object value, BiPredicate<Object, Object> predicate) {
        this.source = source;
        this.value = value;
        this.predicate = predicate;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super Boolean> s) {
        source.subscribe(new FilterObserver(s));
    }

    final class FilterObserver implements SingleObserver<T> {

        private final SingleObserver<? super Boolean> downstream;

        FilterObserver(SingleObserver<? super Boolean> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Disposable d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onSuccess(T value) {
            boolean b;
            try {
                // The source value is the first predicate argument and the stored value the
                // second.
                b = predicate.test(value, FilterSingle.this.value);
            } catch (Throwable ex) {
                // Fatal errors are rethrown by throwIfFatal; any other throwable becomes onError.
                // The return keeps onSuccess from firing as well.
                Exceptions.throwIfFatal(ex);
                downstream.onError(ex);
                return;
            }

            downstream.onSuccess(b);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

    }
}
