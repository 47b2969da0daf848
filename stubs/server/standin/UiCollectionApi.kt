// The uc user-profile collection endpoint of the stand-in server (uc/ui_collection.php): what the
// user told about themselves (role, the child's school stage, grade), kept in memory. The app sends it
// from ServerRequest.requestUiCollection and from AppRequestApi.uploadUserLabel (the stored user tags).
package standin

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class UiCollectionApi {

    /** The last "info" sent (its empty fields left out), by owner: the uid when one is sent, else the cid. */
    private val collected = ConcurrentHashMap<String, JSONObject>()

    /** Test-only: what [owner] (a uid or a cid) sent last, if anything. */
    fun collected(owner: String): JSONObject? = collected[owner]

    fun collect(cdata: JSONObject): JSONObject {
        val info = cdata.optJSONObject("info") ?: return AppServer.fail("no info")
        val owner = cdata.optString("uid").ifEmpty { cdata.optString("cid") }
        collected[owner] = info
        return AppServer.ok()
    }
}
