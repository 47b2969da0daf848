package welderex.hub;

/**
 * Subscribes the observer straight to source and adds nothing.
 */
public final class ForwardingSingle<T> extends SingleBase<T> {

    final yb2<T> source;

    public ForwardingSingle(yb2<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(sb2<? super T> s) {
        source.a(s);
    }
}
