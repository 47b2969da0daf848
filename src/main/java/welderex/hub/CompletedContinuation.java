/*
 * Provides one shared Continuation whose getContext and resumeWith both throw
 * IllegalStateException with the same message that toString returns.
 */
package welderex.hub;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import org.jetbrains.annotations.NotNull;

/**
 * A continuation that can no longer be resumed; every access fails.
 */
public final class CompletedContinuation implements Continuation<Object> {
    @NotNull
    public static final CompletedContinuation INSTANCE = new CompletedContinuation();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private CompletedContinuation() {
    }

    @NotNull
    @Override
    public CoroutineContext getContext() {
        throw new IllegalStateException("This continuation is already complete".toString());
    }

    @Override
    public void resumeWith(@NotNull Object result) {
        throw new IllegalStateException("This continuation is already complete".toString());
    }

    @NotNull
    @Override
    public String toString() {
        return "This continuation is already complete";
    }
}
