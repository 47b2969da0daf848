package welderex.hub

import com.welderex.log.api.WelderexLogApi

/**
 * Records the promotion events (ids such as "app_06") in the user-action log.
 */
object PromotionTracker {

    fun events(): PromotionTracker = this

    fun trackEvent(eventId: String) {
        WelderexLogApi.uLog("[EVENT] $eventId")
    }

    /** The event id is prefix followed by id, e.g. "app_05_" and a mini program id. */
    fun trackEventWithId(prefix: String, id: String) {
        trackEvent(prefix + id)
    }
}
