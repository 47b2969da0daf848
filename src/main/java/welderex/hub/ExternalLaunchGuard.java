/*
 * Reports the outcome of an external app launch to a callback at most once. Whichever of tryLaunch
 * and finish first flips the AtomicBoolean from false to true invokes the callback, even across
 * threads. Every later call on the same guard does nothing, so a guard serves a single launch.
 */
package welderex.hub;

import com.welderex.framework.repo.system.AppExternalLaunchResult;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ExternalLaunchGuard {
    @NotNull
    private final Function1<AppExternalLaunchResult, Unit> onResult;
    @NotNull
    private final AtomicBoolean finished;

    public ExternalLaunchGuard(@NotNull Function1<? super AppExternalLaunchResult, Unit> onResult) {
        this.onResult = (Function1<AppExternalLaunchResult, Unit>) onResult;
        this.finished = new AtomicBoolean(false);
    }

    public final void tryLaunch(@NotNull Function0<Boolean> canLaunch, @NotNull Function0<Boolean> launch) {
        AppExternalLaunchResult appExternalLaunchResult;
        // Only the first call reports a result.
        if (this.finished.compareAndSet(false, true)) {
            try {
                // If canLaunch returns false, the result is UNAVAILABLE and launch is never
                // called. If launch returns false, or either function throws an Exception, the
                // result is FAILED.
                if (!canLaunch.invoke().booleanValue()) {
                    appExternalLaunchResult = AppExternalLaunchResult.UNAVAILABLE;
                } else if (launch.invoke().booleanValue()) {
                    appExternalLaunchResult = AppExternalLaunchResult.LAUNCHED;
                } else {
                    appExternalLaunchResult = AppExternalLaunchResult.FAILED;
                }
            } catch (Exception e) {
                appExternalLaunchResult = AppExternalLaunchResult.FAILED;
            }
            // The callback runs outside the try, so an exception it throws propagates. The guard
            // stays finished either way.
            this.onResult.invoke(appExternalLaunchResult);
        }
    }

    public final void finish(@NotNull AppExternalLaunchResult appExternalLaunchResult) {
        // Lets a caller report a result directly, for example from another path. It has no effect
        // once tryLaunch has claimed the guard, and tryLaunch has none after this.
        if (this.finished.compareAndSet(false, true)) {
            this.onResult.invoke(appExternalLaunchResult);
        }
    }
}
