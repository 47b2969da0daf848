package welderex.hub

import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppThreadApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects the application's foreground and background switches and uploads them as statistic
 * data. resume and pause record the switches; flush sends what has been collected so far.
 */
class AppStatisticsManager private constructor() {

    private var pending = JSONArray()

    @Synchronized
    fun resume() {
        record("app_foreground")
    }

    @Synchronized
    fun pause() {
        record("app_background")
    }

    /**
     * The upload runs off the calling thread. Records of a failed upload are kept for the next
     * flush.
     */
    fun flush() {
        val batch = synchronized(this) {
            if (pending.length() == 0) {
                return
            }
            pending.also { pending = JSONArray() }
        }
        WelderexAppThreadApi.executeTask {
            if (!WelderexAppRequestApi.uploadAppStatisticData(batch)) {
                synchronized(this) {
                    val current = pending
                    pending = batch
                    for (i in 0 until current.length()) {
                        pending.put(current.get(i))
                    }
                }
            }
        }
    }

    private fun record(event: String) {
        pending.put(
            JSONObject()
                .put("event", event)
                // In seconds of server time.
                .put("time", ServerTimeSync.currentServerTime() / 1000)
        )
    }

    companion object {
        private val sharedInstance by lazy { AppStatisticsManager() }

        fun getInstance(): AppStatisticsManager = sharedInstance
    }
}
