package welderex.hub

import com.welderex.account.repo.system.OneKeyLoginState

/**
 * Ties a one-key login request to its state. isCurrent is asked each time, so it turns false once
 * another request begins or the state is reset.
 */
class RequestWatcher(val state: OneKeyLoginState, val isCurrent: () -> Boolean)
