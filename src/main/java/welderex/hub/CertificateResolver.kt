/*
 * Declares a single-method lookup from a certificate to a matching trusted one.
 */
package welderex.hub

import java.security.cert.X509Certificate

fun interface CertificateResolver {
    /** [cert] に対応する証明書を返す。無ければ null。 */
    fun findTrusted(cert: X509Certificate): X509Certificate?
}
