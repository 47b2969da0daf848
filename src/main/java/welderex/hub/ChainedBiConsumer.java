/*
 * Joins two FailableBiConsumers into one that runs the first and then the second on the same pair
 * of arguments, and lets checked exceptions escape without a throws clause.
 */
package welderex.hub;

import org.apache.commons.lang3.function.FailableBiConsumer;

public final class ChainedBiConsumer implements FailableBiConsumer {
    public final FailableBiConsumer first;
    public final FailableBiConsumer second;

    public ChainedBiConsumer(FailableBiConsumer first, FailableBiConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(Object t, Object u) {
        try {
            // Each call builds the chain anew. Any throwable, checked or not, goes to rethrow,
            // whose generic cast is unchecked at runtime, so the original throwable propagates
            // unchanged.
            this.first.andThen(this.second).accept(t, u);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public FailableBiConsumer andThen(FailableBiConsumer after) {
        return FailableBiConsumer.super.andThen(after);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
