package welderex.hub

import com.welderex.account.repo.system.AccountSession

/**
 * The one-key confirmation (flashmob) a login page offers: active until its login is done, ready
 * once the carrier SDK has handed over a token. Each cancel moves on to a new flashmob id, so
 * callbacks of the old one are dropped.
 */
class FlashmobManager {
    var currentFlashmobId = 0L
        private set

    var isActive = true
        private set

    val isReady: Boolean
        get() = isActive && AccountSession.oneKeyState.authenticated

    fun cancel(onCancelled: () -> Unit) {
        currentFlashmobId++
        onCancelled()
    }

    fun login(flashmobId: Long, onDone: () -> Unit) {
        if (flashmobId != currentFlashmobId || !isReady) return
        isActive = false
        onDone()
    }
}
