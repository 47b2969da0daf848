package welderex.hub

import androidx.annotation.WorkerThread
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.log.api.WelderexLogApi
import org.json.JSONObject

/**
 * Syncs the app's own user data (memos, word books, notes) with the data center through the same
 * "mixsync" exchange as the learning records: the local data of each feature goes up under its
 * sync key, and the server's copy comes back in sdata under the same key and is merged locally.
 */
object UserDataSync {
    const val MEMO = "memo"
    const val WORD_BOOK = "wordbook"
    const val NOTE = "note"

    private const val TAG = "UserDataSync"

    /**
     * Sends the local changes of the features and merges the reply.
     */
    @JvmStatic
    @WorkerThread
    fun upload(uid: String?, vararg features: String): Boolean = sync(uid, null, true, *features)

    /**
     * Sends an empty cursor for each feature, so the server returns its whole copy, and merges it.
     */
    @JvmStatic
    @WorkerThread
    fun download(uid: String?, vararg features: String): Boolean = sync(uid, null, false, *features)

    /**
     * A null or empty uid syncs the guest data of this client; uid and auth are then left out.
     * Returns true when the server answered with state 1 and its data was merged.
     */
    @JvmStatic
    @WorkerThread
    fun sync(uid: String?, auth: String?, withLocalData: Boolean, vararg features: String): Boolean {
        if (features.isEmpty()) {
            return false
        }
        val keys = features.map { SyncKeys.featureKey(it) }
        val jsonStr = try {
            WelderexAppRequestApi.stringRequest("datacenter.", "user.php?") { cdata ->
                if (!uid.isNullOrEmpty()) {
                    cdata.put("uid", uid)
                    cdata.put("auth", auth ?: WelderexAppAccountApi.getLoginUserInfo()?.auth)
                }
                cdata.put("action", "mixsync")
                cdata.put("dtype", WelderexAppEnvApi.atypeId.toString())
                val data = JSONObject()
                keys.forEach { key ->
                    data.put(key, if (withLocalData) WelderexAppLearningApi.getLearningDataForSync(key) else JSONObject())
                }
                cdata.put("cdata", data)
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            null
        }
        if (jsonStr.isNullOrEmpty()) {
            WelderexLogApi.info(TAG, "sync() no response features=${features.joinToString()}")
            return false
        }
        return try {
            val json = JSONObject(jsonStr)
            val sdata = json.optJSONObject("sdata")
            if (json.optInt("state") != 1 || sdata == null) {
                WelderexLogApi.info(TAG, "sync() failed state=${json.optInt("state")}")
                false
            } else {
                keys.forEach { key ->
                    sdata.optJSONObject(key)?.let { WelderexAppLearningApi.handlerLearningDataSyncData(it, key) }
                }
                true
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            false
        }
    }
}
