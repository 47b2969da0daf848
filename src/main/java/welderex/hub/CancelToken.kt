package welderex.hub

/**
 * Cooperative cancellation flag. Hooks registered while the token is live run once, on the
 * cancelling thread, when [cancel] is first called; a hook registered after that runs at once.
 */
class CancelToken {
    @Volatile private var cancelled = false
    private val hooks = ArrayList<() -> Unit>()

    fun isCancelled(): Boolean = cancelled

    fun cancel() {
        val pending = synchronized(hooks) {
            if (cancelled) return
            cancelled = true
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
