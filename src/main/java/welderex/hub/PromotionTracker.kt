package welderex.hub

import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppThreadApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports the app's promotion events (e.g. "app_411", a login by mobile and password) with the
 * server time they happened at, off the calling thread.
 */
class PromotionTracker private constructor() {

    fun track(event: String) {
        val record = JSONObject()
            .put("event", event)
            // In seconds of server time.
            .put("time", ServerTimeSync.currentServerTime() / 1000)
        WelderexAppThreadApi.executeTask {
            WelderexAppRequestApi.uploadAppStatisticData(JSONArray().put(record))
        }
    }

    companion object {
        private val sharedInstance by lazy { PromotionTracker() }

        fun getInstance(): PromotionTracker = sharedInstance
    }
}
