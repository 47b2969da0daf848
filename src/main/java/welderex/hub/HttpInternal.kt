/*
 * Gives descriptive extension names to Headers.Builder, ConnectionSpec, Cache and Cookie
 * operations; each forwards its arguments unchanged to a short-named member, and parseCookie
 * forwards to Cookie.f, declaring IOException.
 */
package welderex.hub

import java.io.IOException
import javax.net.ssl.SSLSocket

fun Headers.Builder.addHeaderLine(headerLine: String) = f(headerLine)

fun Headers.Builder.addHeader(name: String, value: String) = g(name, value)

fun ConnectionSpec.applyConnectionSpec(sslSocket: SSLSocket, isFallback: Boolean) =
        f(sslSocket, isFallback)

fun Cache.cachedResponse(request: Request) = y(request)

fun Cookie.cookieString(forObsoleteRfc2965: Boolean) = y(forObsoleteRfc2965)

@Throws(IOException::class)
fun parseCookie(currentTimeMillis: Long, url: HttpUrl, setCookie: String) =
        Cookie.f(currentTimeMillis, url, setCookie)
