// Stands in for the per-user parts of the app's servers: feedback messages (uc./feedback.php),
// learning-data sync (datacenter./user.php), grant checks (grant./verify.php) and orders
// (pay./order.php). Orders stay unpaid and nothing is granted unless a test calls pay or grant.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class UserData(private val server: AppServer) {

    private class Message(val time: Long, val sender: String, val text: String)

    private class Entry(val value: Any, val version: Long)

    private class Feature(var version: Long = 0, val entries: MutableMap<String, Entry> = HashMap())

    private class Order(val owner: String, val grants: List<String>, var paid: Boolean = false)

    private val messages = ConcurrentHashMap<String, MutableList<Message>>()
    private val features = ConcurrentHashMap<String, Feature>()
    private val grants = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    private val orders = ConcurrentHashMap<String, Order>()

    /** The account when logged in (uid other than "0"), else the client id. */
    private fun owner(cdata: JSONObject): String =
        cdata.optString("uid").takeIf { it.isNotEmpty() && it != "0" } ?: cdata.optString("cid")

    /**
     * Appends to the owner's conversation; times are seconds and stay unique, since they are the
     * message keys of the reply.
     */
    fun addMessage(owner: String, sender: String, text: String) {
        val list = messages.getOrPut(owner) { ArrayList() }
        synchronized(list) {
            val time = maxOf(server.nowSeconds(), (list.lastOrNull()?.time ?: 0) + 1)
            list.add(Message(time, sender, text))
        }
    }

    /**
     * action "submit" stores the "messages" sent (time -> "c|text"), "get" only fetches; both
     * answer the conversation from "lastat" (seconds) on as time -> "c|text" (the user's) or
     * "s|text" (support's). The message at lastat itself is sent again, since another one may
     * share its second; the app drops the one it already holds.
     */
    fun feedback(cdata: JSONObject): JSONObject {
        val owner = owner(cdata)
        when (cdata.optString("action")) {
            "submit" -> cdata.optJSONObject("messages")?.let { sent ->
                sent.keys().asSequence().sorted().forEach { addMessage(owner, "c", sent.optString(it).substringAfter("|")) }
            }
            "get" -> Unit
            else -> return AppServer.fail("unknown action")
        }
        val since = cdata.optLong("lastat")
        val reply = JSONObject()
        messages[owner]?.let { list ->
            synchronized(list) { list.filter { it.time >= since }.forEach { reply.put(it.time.toString(), "${it.sender}|${it.text}") } }
        }
        return AppServer.ok().put("messages", reply)
    }

    /**
     * "mixsync" of the owner's data: per feature, the records sent replace the stored ones, and
     * the reply holds every record changed since the client's version ("ts|version" in "_ver")
     * with the new "_ver".
     */
    @Synchronized
    fun sync(cdata: JSONObject): JSONObject {
        if (cdata.optString("action") != "mixsync") return AppServer.fail("unknown action")
        val owner = owner(cdata)
        val sent = cdata.optJSONObject("cdata") ?: JSONObject()
        val sdata = JSONObject()
        for (name in sent.keys()) {
            val data = sent.optJSONObject(name) ?: continue
            val feature = features.getOrPut("$owner/$name") { Feature() }
            val known = data.optString("_ver").substringAfter("|").toLongOrNull() ?: 0L
            for (key in data.keys()) {
                if (key == "_ver") continue
                feature.version++
                feature.entries[key] = Entry(data.get(key), feature.version)
            }
            val changed = JSONObject()
            feature.entries.forEach { (key, entry) -> if (entry.version > known) changed.put(key, entry.value) }
            sdata.put(name, changed.put("_ver", "${server.nowSeconds()}|${feature.version}"))
        }
        return AppServer.ok().put("sdata", sdata)
    }

    /** The asked "grants" the account or client holds, as grant -> order info, in "sdata". */
    fun verify(cdata: JSONObject): JSONObject {
        val asked = cdata.optJSONArray("grants") ?: JSONArray()
        val held = HashMap<String, JSONObject>()
        listOf(cdata.optString("cid"), owner(cdata)).forEach { grants[it]?.let(held::putAll) }
        val sdata = JSONObject()
        for (i in 0 until asked.length()) {
            held[asked.optString(i)]?.let { sdata.put(asked.optString(i), it) }
        }
        return AppServer.ok().put("sdata", sdata)
    }

    /**
     * action "get" places an order for "grants" and answers its "order_id"; a request with
     * "orderid" answers that order's status (0 unpaid, 1 paid).
     */
    fun order(cdata: JSONObject): JSONObject {
        if (cdata.optString("action") == "get") {
            val list = cdata.optJSONArray("grants") ?: JSONArray()
            if (list.length() == 0) return AppServer.fail("no grants")
            val id = UUID.randomUUID().toString().replace("-", "")
            orders[id] = Order(owner(cdata), (0 until list.length()).map { list.optString(it) })
            return AppServer.ok().put("order_id", id).put("status", 0)
        }
        val id = cdata.optString("orderid")
        val order = orders[id] ?: return AppServer.fail("no such order")
        return AppServer.ok().put("order_id", id).put("status", if (order.paid) 1 else 0)
    }

    fun pay(orderId: String) {
        val order = orders[orderId] ?: throw IllegalArgumentException("no such order $orderId")
        order.paid = true
        order.grants.forEach { grant(order.owner, it, orderId) }
    }

    /** Records [grant] for [owner] without time limit (ettl 0). */
    fun grant(owner: String, grant: String, orderId: String?) {
        val now = server.nowSeconds().toString()
        grants.getOrPut(owner) { ConcurrentHashMap() }[grant] = JSONObject()
            .put("grant", grant)
            .put("order_id", orderId ?: "")
            .put("cert", UUID.randomUUID().toString().replace("-", ""))
            .put("expire", 0)
            .put("ettl", 0)
            .put("status", 1)
            .put("create_time", now)
            .put("modify_time", now)
    }
}
