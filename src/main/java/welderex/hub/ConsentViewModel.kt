package welderex.hub

import androidx.lifecycle.ViewModel

/**
 * Keeps an account screen's consent state across its recreation.
 */
class ConsentViewModel : ViewModel() {
    private var consent: ConsentState? = null

    fun state(): ConsentState? = consent

    fun store(state: ConsentState) {
        consent = state
    }
}
