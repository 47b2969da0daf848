package welderex.hub

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Cooperative cancellation flag. Hooks registered while the token is live run once, on the
 * cancelling thread, when [cancel] is first called; a hook registered after that runs at once.
 */
class CancelToken {
    @Volatile private var cancelled = false
    private val hooks = ArrayList<() -> Unit>()

    /**
     * Direct buffer handed to native calls as their cancel buffer: its first int turns from 0 to 1
     * when [cancel] is first called, so native loops can poll it.
     */
    val nativeBuffer: ByteBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())

    fun isCancelled(): Boolean = cancelled

    fun cancel() {
        val pending = synchronized(hooks) {
            if (cancelled) return
            cancelled = true
            nativeBuffer.putInt(0, 1)
            hooks.toList().also { hooks.clear() }
        }
        pending.forEach { it() }
    }

    fun register(hook: () -> Unit) {
        val runNow = synchronized(hooks) { if (!cancelled) hooks.add(hook); cancelled }
        if (runNow) hook()
    }

    fun unregister(hook: () -> Unit) {
        synchronized(hooks) { hooks.remove(hook) }
    }
}
