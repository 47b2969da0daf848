/*
 * Builds an HTTP Basic authorization header value: it joins the username and password with a
 * colon, encodes the result in the given charset, then Base64-encodes the bytes.
 */
package welderex.hub

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import okio.ByteString

object BasicAuth {
    @JvmStatic
    @JvmOverloads
    fun basicAuthHeader(
        username: String,
        password: String,
        charset: Charset = StandardCharsets.ISO_8859_1
    ): String {
        val credentials = "$username:$password"
        return "Basic ${ByteString.encodeString(credentials, charset).base64()}"
    }
}
