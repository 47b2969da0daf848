/*
 * Downloads one resource into memory and tracks redirect hops itself. fetch loops: it checks the
 * closed flag and the guard, sends a GET from buildRequest, and on a 3xx status resolves Location
 * against the current URI and tries again. Any other status must be successful, and its body is
 * read through readAllBytes under the MAX_BYTES cap.
 */
package welderex.hub

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/** Blocking fetcher that follows up to six redirects, asking the caller's guard before each request.
 *  close() cancels pending calls, evicts pooled connections and shuts down the dispatcher executor. */
internal class UriResourceFetcher : Closeable {
    data class Resource(val uri: URI, val bytes: ByteArray, val mime: String, val charset: String)

    @Volatile private var closed = false

    /**
     * OkHttp's own redirect handling is turned off, so every hop comes back to fetch and passes
     * the guard. The 20-second callTimeout bounds each request as a whole.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(Dns.SYSTEM)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    override fun close() {
        // The flag is set before cancelling, so a fetch loop that is between requests stops at its
        // next check.
        closed = true
        client.dispatcher().cancelAll()
        client.connectionPool().evictAll()
        client.dispatcher().executorService().shutdown()
    }

    @Throws(IOException::class)
    fun fetch(uri: URI, allows: (URI) -> Boolean): Resource {
        var current = uri
        // Six iterations allow six requests at most, so a chain whose sixth response is still a
        // redirect reaches the error below.
        repeat(6) {
            // This throws IllegalStateException, not IOException, and it runs before every
            // request, including the first.
            check(!closed && allows(current))
            val request = buildRequest(current)
            client.newCall(request).execute().use { response ->
                when (response.code()) {
                    301, 302, 303, 307, 308 -> {
                        val location = response.header("Location") ?: error("Missing redirect")
                        current = current.resolve(location)
                    }
                    else -> {
                        check(response.isSuccessful())
                        val body = response.body() ?: error("Empty response")
                        val type = body.contentType()
                        val bytes = body.byteStream().use { readAllBytes(it) }
                        return Resource(
                            uri = current,
                            bytes = bytes,
                            mime = type?.let { "${it.type()}/${it.subtype()}" }
                                ?: "application/octet-stream",
                            charset = type?.charset(Charsets.UTF_8)?.name() ?: "UTF-8",
                        )
                    }
                }
            }
        }
        error("Too many redirects")
    }

    fun buildRequest(uri: URI): Request = Request.Builder()
        .url(uri.toString())
        .header("User-Agent", "PolicyReader")
        .header("Cache-Control", "no-store")
        .get()
        .build()

    companion object {
        const val MAX_BYTES = 8 * 1024 * 1024

        // Reads the whole stream, failing once the total would exceed MAX_BYTES.
        @Throws(IOException::class)
        fun readAllBytes(input: InputStream): ByteArray {
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(chunk)
                if (read == -1) break
                // The size is checked before writing, so a body of exactly MAX_BYTES passes.
                check(output.size() + read <= MAX_BYTES)
                output.write(chunk, 0, read)
            }
            return output.toByteArray()
        }
    }
}
