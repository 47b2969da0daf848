/*
 * Provides a thread-safe Lazy whose value is computed on first read and published through a
 * compareAndSet on the volatile field b. Suppressing the visibility errors lets it use the
 * standard library's internal UNINITIALIZED_VALUE sentinel and InitializedLazyImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package welderex.hub

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.InitializedLazyImpl

private class SafeLazy<T>(initializer: Function0<T>) : Lazy<T>, Serializable {


    @Volatile
    private var initializer: Function0<T>? = initializer

    // Field name is looked up by valueUpdater
    @Volatile
    private var b: Any? = UNINITIALIZED_VALUE

    private val lock = UNINITIALIZED_VALUE
    override val value: T
        get() {
            val current = b
            val uninitialized = UNINITIALIZED_VALUE
            if (current !== uninitialized) {
                return current as T
            }
            val initializerValue = initializer
            if (initializerValue != null) {
                val newValue = initializerValue()
                // Threads racing here may each run the initializer, but only the first to swap out
                // the sentinel keeps its result. The others fall through and return that stored
                // value.
                if (valueUpdater.compareAndSet(this, uninitialized, newValue)) {
                    initializer = null
                    return newValue

                }
            }
            return b as T
        }

    private fun writeReplace(): Any {
        // Serializing forces the value and writes it as an already initialized lazy, so the
        // initializer is not written.
        return InitializedLazyImpl(value)
    }

    override fun isInitialized(): Boolean {
        return b !== UNINITIALIZED_VALUE
    }

    override fun toString(): String {
        return if (isInitialized()) value.toString() else "Lazy value not initialized yet."
    }

    companion object {
        private val valueUpdater: AtomicReferenceFieldUpdater<SafeLazy<*>, Any> =
            AtomicReferenceFieldUpdater.newUpdater(
                SafeLazy::class.java, Any::class.java as Class<Any>, "b"
            )
    }
}
