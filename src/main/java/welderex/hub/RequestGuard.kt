package welderex.hub

/**
 * Runs the steps of a guarded login: throwOnFailure lets a failed step end the login,
 * runSafely keeps it going, submitRetry queues work to be retried until it is done.
 */
interface RequestGuard : LoginCallback {
    fun <T> throwOnFailure(block: () -> T): T

    fun <T> runSafely(block: () -> T): T

    fun submitRetry(block: () -> Unit)
}
