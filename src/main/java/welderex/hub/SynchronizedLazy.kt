/*
 * The suppression lets this class use the standard library's internal UNINITIALIZED_VALUE and
 * InitializedLazyImpl. It performs double-checked initialization: a volatile read serves the fast
 * path, and only the first caller under the lock runs the initializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package welderex.hub

import java.io.Serializable
import kotlin.InitializedLazyImpl

private class SynchronizedLazy<out T>(
    initializer: () -> T,
    lock: Any? = null,
) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer

    @Volatile
    private var cachedValue: Any? = UNINITIALIZED_VALUE
    private val lock: Any = lock ?: this

    override val value: T
        get() {
            val current = cachedValue
            @Suppress("UNCHECKED_CAST")
            if (current !== UNINITIALIZED_VALUE) return current as T

            synchronized(lock) {
                val current = cachedValue
                @Suppress("UNCHECKED_CAST")
                if (current !== UNINITIALIZED_VALUE) return current as T

                // If the initializer throws, nothing is stored and it is kept, so a later access
                // retries; on success it is dropped to free what it captured.
                val created = initializer!!()
                cachedValue = created
                initializer = null
                return created
            }
        }

    override fun isInitialized(): Boolean = cachedValue !== UNINITIALIZED_VALUE

    override fun toString(): String =
        if (isInitialized()) {
            value.toString()
        } else {
            "Lazy value not initialized yet."
        }

    /**
     * Serialization writes a plain initialized lazy, computing the value first if needed.
     */
    private fun writeReplace(): Any = InitializedLazyImpl(value)
}
