/*
 * Copies WelderexRequestClient.dnsClient through newBuilder, so its interceptors, DNS and verifier
 * carry over, and raises all three timeouts to 300 seconds.
 */
package welderex.hub

import com.welderex.request.api.WelderexRequestClient
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object StreamClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = WelderexRequestClient.dnsClient.newBuilder()
        .connectTimeout(300000, TimeUnit.MILLISECONDS)
        .readTimeout(300000, TimeUnit.MILLISECONDS)
        .writeTimeout(300000, TimeUnit.MILLISECONDS)
        .build()
}
