package welderex.hub;

/**
 * Emits predicate(result, value) as a Boolean. If the predicate throws, the error goes to onError
 * and no success is emitted.
 */
public final class FilterSingle<T> extends SingleBase<Boolean> {

    final yb2<T> source;

    final Object value;

    final BiPredicateFn<Object, Object> predicate;

    public FilterSingle(yb2<T> source, Object value, BiPredicateFn<Object, Object> predicate) {
        this.source = source;
        this.value = value;
        this.predicate = predicate;
    }

    @Override
    protected void subscribeActual(sb2<? super Boolean> s) {
        source.a(new FilterObserver(s));
    }

    final class FilterObserver implements sb2<T> {

        private final sb2<? super Boolean> downstream;

        FilterObserver(sb2<? super Boolean> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(p60 d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onSuccess(T value) {
            boolean b;
            try {
                b = predicate.test(value, FilterSingle.this.value);
            } catch (Throwable ex) {
                lb0.b(ex);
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
