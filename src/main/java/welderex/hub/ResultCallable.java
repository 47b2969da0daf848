/*
 * Narrows Callable.call so it declares no checked exceptions, and callers need no try.
 */
package welderex.hub;

import java.util.concurrent.Callable;

public interface ResultCallable<T> extends Callable<T> {
    @Override
    T call();
}
