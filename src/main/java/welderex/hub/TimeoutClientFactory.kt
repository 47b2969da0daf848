/*
 * Copies WelderexRequestClient.dnsClient through newBuilder and changes only the connect timeout,
 * to 30 seconds. All other settings carry over.
 */
package welderex.hub

import com.welderex.request.api.WelderexRequestClient
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object TimeoutClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = WelderexRequestClient.dnsClient.newBuilder().connectTimeout(30000, TimeUnit.MILLISECONDS).build()
}
