// The statistics endpoint of the stand-in server (log/applog.php): the event records the app
// uploads (AppRequestApi.sendLabelData with RegTimeParams: the records in "cdata", the day the
// client id or account was registered in "regtime"), kept in memory.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AppLogApi {

    /** Every record received, by owner: the uid when one is sent, else the cid. */
    private val records = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** The last "regtime" (yyyy-MM-dd) sent, by owner. */
    private val regTimes = ConcurrentHashMap<String, String>()

    /** Test-only: the records [owner] (a uid or a cid) sent, oldest first. */
    fun records(owner: String): List<JSONObject> = records[owner].orEmpty()

    /** Test-only: the registration day [owner] sent last, if any. */
    fun regTime(owner: String): String? = regTimes[owner]

    fun collect(cdata: JSONObject): JSONObject {
        val sent = cdata.opt("cdata") as? JSONArray ?: return AppServer.fail("no cdata")
        val owner = cdata.optString("uid").ifEmpty { cdata.optString("cid") }
        val list = records.getOrPut(owner) { CopyOnWriteArrayList() }
        for (i in 0 until sent.length()) {
            sent.optJSONObject(i)?.let(list::add)
        }
        cdata.optString("regtime").takeIf { it.isNotEmpty() }?.let { regTimes[owner] = it }
        return AppServer.ok()
    }
}
