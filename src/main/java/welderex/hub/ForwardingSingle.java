/*
 * Wraps any SingleSource as a Single, subscribing each observer directly to the source so that
 * every signal passes through unchanged.
 */
package welderex.hub;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

public final class ForwardingSingle<T> extends Single<T> {

    final SingleSource<T> source;

    public ForwardingSingle(SingleSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> s) {
        source.subscribe(s);
    }
}
