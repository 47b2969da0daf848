/*
 * On subscription, wraps the subscriber in a SubscriberAdapter and passes it to the source's a
 * method.
 */
package welderex.hub;

public final class SourceFlowable<T> extends Flowable<T> {

    final nu source;

    public SourceFlowable(nu source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        SubscriberAdapter<T> adapter = new SubscriberAdapter<T>(s);
        source.a(adapter);
    }
}
