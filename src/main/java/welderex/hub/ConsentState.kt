package welderex.hub

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Whether the user has agreed to the user agreement and privacy policy on the account screens of
 * one session. Actions wait for it (canRunImmediately); agreeing in the dialog (onActionTaken)
 * counts as consent.
 */
class ConsentState : Session {
    private val id = UUID.randomUUID().toString()
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    @Volatile
    private var given = false

    fun sessionId(): String = id

    fun isGiven(): Boolean = given

    /** Listeners hear of every update, also of one that keeps the value. */
    fun update(given: Boolean) {
        this.given = given
        listeners.forEach { it(given) }
    }

    /** Returns the call that removes [listener]. */
    fun listen(listener: (Boolean) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    override fun canRunImmediately(): Boolean = given

    override fun onActionTaken() {
        update(true)
    }
}
