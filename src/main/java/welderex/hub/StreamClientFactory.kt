package welderex.hub

import java.util.concurrent.TimeUnit

internal object StreamClientFactory : () -> AppHttpClient {
    override fun invoke(): AppHttpClient = NetRequests.dnsClient.newBuilder()
        .connectTimeout(300000, TimeUnit.MILLISECONDS)
        .readTimeout(300000, TimeUnit.MILLISECONDS)
        .writeTimeout(300000, TimeUnit.MILLISECONDS)
        .build()
}
