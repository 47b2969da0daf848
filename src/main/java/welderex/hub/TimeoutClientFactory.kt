package welderex.hub

import java.util.concurrent.TimeUnit

internal object TimeoutClientFactory : () -> AppHttpClient {
    override fun invoke(): AppHttpClient = NetRequests.dnsClient.newBuilder().connectTimeout(30000, TimeUnit.MILLISECONDS).build()
}
