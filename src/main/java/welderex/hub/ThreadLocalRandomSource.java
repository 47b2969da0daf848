/*
 * Kotlin Random backed by ThreadLocalRandom: each call fetches the calling thread's generator, so
 * one instance serves any thread without shared state.
 */
package welderex.hub;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

import org.jetbrains.annotations.NotNull;

public final class ThreadLocalRandomSource extends AbstractPlatformRandom {

    @Override
    public long nextLong(long bound) {
        return ThreadLocalRandom.current().nextLong(bound);
    }

    @Override
    public long nextLong(long origin, long bound) {
        return ThreadLocalRandom.current().nextLong(origin, bound);
    }

    @NotNull
    @Override
    public Random getImpl() {
        // Returns the calling thread's generator, which belongs to that thread and should not be
        // passed to other threads.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }

    @Override
    public double nextDouble(double origin) {
        // The argument goes to ThreadLocalRandom's one-argument nextDouble, so results fall in [0,
        // origin) and origin must be positive.
        return ThreadLocalRandom.current().nextDouble(origin);
    }

    @Override
    public int nextInt(int origin, int bound) {
        return ThreadLocalRandom.current().nextInt(origin, bound);
    }

}
