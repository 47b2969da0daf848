package welderex.hub

/**
 * Runs work by key, at most one run per key at a time. Work enqueued under a key that is already
 * queued, running or waiting for a retry replaces the older work and is taken by the next run.
 * A non-null return from [run] asks for another run of the same key after that many milliseconds.
 * Keys have the form `<type>:<kind>`.
 */
internal class KeyedTaskQueue<T>(
    private val execute: (Runnable) -> Unit,
    private val schedule: (Long, () -> Unit) -> Any?,
    private val run: (T) -> Long?,
) {
    private val lock = Any()
    /** Latest work not yet taken, by key. */
    private val pending = HashMap<String, T>()
    /** Keys from enqueue until their last run ends without a retry or newer work. */
    private val active = HashSet<String>()

    fun enqueue(key: String, work: T) {
        synchronized(lock) {
            pending[key] = work
            if (!active.add(key)) return
        }
        execute(Runnable { runKey(key) })
    }

    /** True while work of this type (the key part before the last ':') is queued or running. */
    fun hasTaskOfType(type: String): Boolean = synchronized(lock) {
        active.any { it.substringBeforeLast(':') == type }
    }

    private fun runKey(key: String) {
        val work = synchronized(lock) {
            pending.remove(key) ?: run { active.remove(key); null }
        } ?: return
        var delay: Long? = null
        try {
            delay = run(work)
        } finally {
            val again = synchronized(lock) {
                when {
                    // Newer work for the key wins over retrying the old one.
                    delay != null -> { pending.putIfAbsent(key, work); true }
                    pending.containsKey(key) -> true
                    else -> { active.remove(key); false }
                }
            }
            if (again) {
                val retryDelay = delay
                if (retryDelay != null) schedule(retryDelay) { runKey(key) } else execute(Runnable { runKey(key) })
            }
        }
    }
}
