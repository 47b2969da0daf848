/*
 * Declares a sealed, suspension-restricted scope whose bodies recurse on the heap. They call
 * callRecursive for the same function and callSubRecursive to step into another
 * DeepRecursiveFunction. Calling invoke on a DeepRecursiveFunction inside the scope is a
 * compile-time error, and if it is ever reached it throws UnsupportedOperationException.
 */
package welderex.hub

import kotlin.coroutines.RestrictsSuspension

/**
 * Restricted suspension scope for recursive computations: code in it can only
 * suspend through [callRecursive] and [callSubRecursive].
 */
@SinceKotlin("1.7")
@RestrictsSuspension
public sealed class RecursiveCallScope<T, R> {
    public abstract suspend fun callRecursive(value: T): R

    public abstract suspend fun <U, S> callSubRecursive(subFn: DeepRecursiveFunction<U, S>, value: U): S

    @Suppress("DEPRECATION")
    @Deprecated(
        "'invoke' should not be called from DeepRecursiveScope. " +
                "Use 'callRecursive' to do recursion in the heap instead of the call stack.",
        replaceWith = ReplaceWith("this.callRecursive(value)"),
        level = DeprecationLevel.ERROR
    )
    public operator fun DeepRecursiveFunction<*, *>.invoke(value: Any?): Nothing = throw UnsupportedOperationException("Should not be called from DeepRecursiveScope")
}
