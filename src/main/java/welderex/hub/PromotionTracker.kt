package welderex.hub

import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.log.api.WelderexLogApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports the app's promotion events (e.g. "app_411", a login by mobile and password; "app_06" a
 * share) with the server time they happened at, off the calling thread, and logs them as user
 * actions.
 */
class PromotionTracker private constructor() {

    fun track(event: String) {
        WelderexLogApi.uLog("[EVENT] $event")
        val record = JSONObject()
            .put("event", event)
            // In seconds of server time.
            .put("time", ServerTimeSync.currentServerTime() / 1000)
        WelderexAppThreadApi.executeTask {
            WelderexAppRequestApi.uploadAppStatisticData(JSONArray().put(record))
        }
    }

    fun trackEvent(eventId: String) = track(eventId)

    /** The event id is prefix followed by id, e.g. "app_05_" and a mini program id. */
    fun trackEventWithId(prefix: String, id: String) = track(prefix + id)

    companion object {
        private val sharedInstance by lazy { PromotionTracker() }

        fun getInstance(): PromotionTracker = sharedInstance

        fun events(): PromotionTracker = sharedInstance
    }
}
