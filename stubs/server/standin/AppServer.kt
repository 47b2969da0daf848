// Stands in for the app's own servers (uc., datacenter., grant., pay.), which can't be reached
// here: one HTTP server on this machine answers every endpoint the app calls, with state kept in
// memory. The app reaches it through the system property welderex.server.url, which turns
// "https://uc.<host>/getcid.php?..." into "<server url>/uc/getcid.php?...".
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Requests come as the app's request client sends them: the common params (dzip, atype, dtype,
 * ver, ts) in the query, the JSON "cdata" (cid, uid/auth, common params, endpoint fields) as the
 * body. The body would be ciphered by the native library, which is absent, so it is plain.
 * Replies are JSON with "state" (1 = done), "msg" and the endpoint's fields.
 */
class AppServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

    /** Base URL for welderex.server.url, e.g. "http://127.0.0.1:40123/". */
    val url: String get() = "http://${address.hostAddress}:${http.address.port}/"

    private val address: InetAddress get() = http.address.address

    /** Paths of the requests received, "uc/getcid.php" and so on, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** The "atype" header of the latest request to each path, "" where it had none. */
    val atypeHeaders = ConcurrentHashMap<String, String>()

    /** Added to this server's clock; lets a test put it ahead of the device. */
    @Volatile
    var clockOffsetMillis = 0L

    /** The "app" switches datacenter/update.php hands out. */
    val appConfig = JSONObject()

    private val clients = ConcurrentHashMap<String, Long>()
    private val dnsVersion = (System.currentTimeMillis() / 1000).toString()
    private val userData = UserData(this)
    val purchase = PurchaseApi()

    /** The package and update files the app downloads, under "files/". */
    val files = DownloadFiles()

    /** The accounts (passport, uc user info); tests read issued codes and set up accounts here. */
    val accounts = AccountApi(this)

    /** What the users told about themselves (uc/ui_collection.php). */
    val uiCollection = UiCollectionApi()

    /** The statistic records the app uploaded (log/applog.php). */
    val appLog = AppLogApi()

    fun nowSeconds() = (System.currentTimeMillis() + clockOffsetMillis) / 1000

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** Test-only: a support answer to the feedback of [owner] (a cid or uid), unread until fetched. */
    fun reply(owner: String, text: String) = userData.addMessage(owner, "s", text)

    /** Test-only: pays [orderId], which grants the order's grants to its owner. */
    fun pay(orderId: String) = userData.pay(orderId)

    /** Test-only: grants [grant] to [owner] (a cid or uid) without an order. */
    fun grant(owner: String, grant: String) = userData.grant(owner, grant, null)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.trim('/')
            atypeHeaders[path] = exchange.requestHeaders.getFirst("atype").orEmpty()
            requests.add(path)
            val query = parseQuery(exchange.requestURI.rawQuery)
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val cdata = if (text.isBlank()) JSONObject() else JSONObject(text)
            val ts = query["ts"]?.toLongOrNull()
            // A request whose ts is too far from this server's clock is refused with the server
            // time, which the app calibrates to before it retries.
            if (ts != null && Math.abs(ts - nowSeconds()) > TIME_TOLERANCE_SECONDS) {
                JSONObject().put("state", -1).put("msg", "local time is wrong").put("servertime", nowSeconds().toString())
            } else if (path == "uc/getcid.php") {
                issueClientId()
            } else if (!clients.containsKey(cdata.optString("cid"))) {
                fail("unknown client id")
            } else {
                route(path, cdata)
            }
        } catch (e: Exception) {
            fail("bad request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.add("client-ip", exchange.remoteAddress.address.hostAddress)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, cdata: JSONObject): JSONObject = when (path) {
        "datacenter/update.php" -> ok().put("app", appConfig)
        "datacenter/localdns.php" -> ok().put("data", dnsTable())
        "datacenter/user.php" -> userData.sync(cdata)
        "uc/feedback.php" -> userData.feedback(cdata)
        "grant/verify.php" -> userData.verify(cdata)
        "pay/order.php" -> userData.order(cdata)
        "passport/occupied.php" -> accounts.occupied(cdata)
        "passport/reg.php" -> accounts.register(cdata)
        "passport/login.php" -> accounts.login(cdata)
        "passport/autobind.php" -> accounts.autobind(cdata)
        "passport/update.php" -> accounts.update(cdata)
        "passport/resetpwd.php" -> accounts.resetPassword(cdata)
        "passport/renew.php" -> accounts.renew(cdata)
        "uc/ui.php" -> accounts.userInfo(cdata)
        "uc/ui_collection.php" -> uiCollection.collect(cdata)
        "log/applog.php" -> appLog.collect(cdata)
        "pay/price_page.php" -> purchase.pricePage(cdata)
        "soc/price_page.php" -> purchase.socPricePage(cdata)
        "pay/personal_data.php" -> purchase.personalData(cdata)
        "passport/hw_activate.php" -> purchase.activateDevice(cdata)
        else -> fail("no such api: $path")
    }

    private fun issueClientId(): JSONObject {
        val cid = UUID.randomUUID().toString().replace("-", "")
        clients[cid] = nowSeconds()
        return ok().put("cid", cid)
    }

    /**
     * Where each of this server's domains is served: every label at this server's address, under
     * the zone "standin.test" (a name reserved for tests, which no other resolver knows).
     */
    private fun dnsTable(): JSONObject {
        val list = JSONObject()
        LABELS.forEach { label ->
            list.put(label, JSONObject().put("v4", JSONArray().put(address.hostAddress)).put("host", ZONE))
        }
        return JSONObject().put("ver", dnsVersion).put("push", ZONE).put("host", ZONE).put("list", list)
    }

    companion object {
        const val TIME_TOLERANCE_SECONDS = 60L
        private const val ZONE = "standin.test"
        private val LABELS = listOf("uc", "datacenter", "grant", "pay")

        /** Starts a server on a free port of the loopback address. */
        fun start(): AppServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val pool = Executors.newCachedThreadPool()
            val server = AppServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.createContext(DownloadFiles.PATH) { server.files.serve(it) }
            http.executor = pool
            http.start()
            return server
        }

        internal fun ok(): JSONObject = JSONObject().put("state", 1).put("msg", "")

        internal fun fail(msg: String): JSONObject = JSONObject().put("state", 0).put("msg", msg)

        private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&")
            .filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    }
}
