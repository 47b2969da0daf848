package com.welderex.framework.api

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Digests and text conversion.
 */
class WelderexAppStringApi {
    companion object {

        /** Lower-case hex MD5 of the UTF-8 text; null for null text. */
        fun getMD5String(text: String?): String? {
            if (text == null) return null
            return getMD5String(text.toByteArray(Charsets.UTF_8))
        }

        fun getMD5String(bytes: ByteArray): String {
            return toHex(MessageDigest.getInstance("MD5").digest(bytes))
        }

        /** The bytes as UTF-8 text; "" for null. */
        fun getSafeString(bytes: ByteArray?): String {
            return bytes?.toString(Charsets.UTF_8) ?: ""
        }

        /** Lower-case hex HMAC-SHA1 of data keyed by key (both UTF-8). */
        fun hmacSha1Encrypt(data: String, key: String): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
            return toHex(mac.doFinal(data.toByteArray(Charsets.UTF_8)))
        }

        /** Two lower-case hex digits per byte, leading zeros kept. */
        fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
