// Stands in for the app's download servers: the dictionary and lesson packages a download item
// points at (OffLineCiku.durl) and the app update (DictService's extra_apk_url), served as plain
// files over HTTP, as the app fetches them with HttpURLConnection and okhttp.
package standin

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap

/**
 * Files kept in memory under "files/<name>". A GET answers the whole file (200), or from the
 * offset of a "Range: bytes=N-" header on (206, as a resumed download asks); a name not held
 * answers 404 with no body.
 */
class DownloadFiles {

    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Test-only: puts [bytes] at [name]; the file's address is "<server url>files/<name>". */
    fun put(name: String, bytes: ByteArray) {
        files[name] = bytes
    }

    fun serve(exchange: HttpExchange) {
        try {
            val name = exchange.requestURI.path.removePrefix(PATH)
            val bytes = files[name]
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val from = exchange.requestHeaders.getFirst("Range")
                ?.removePrefix("bytes=")?.substringBefore("-")?.toIntOrNull()?.coerceIn(0, bytes.size)
            val body = if (from == null) bytes else bytes.copyOfRange(from, bytes.size)
            if (from != null) {
                exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            }
            exchange.sendResponseHeaders(if (from == null) 200 else 206, body.size.toLong())
            exchange.responseBody.write(body)
        } catch (e: java.io.IOException) {
            // The client read only the headers (a length check) and hung up.
        } finally {
            exchange.close()
        }
    }

    companion object {
        const val PATH = "/files/"
    }
}
