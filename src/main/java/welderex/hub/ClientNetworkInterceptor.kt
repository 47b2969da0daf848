/*
 * Logs the method and host of each request that reaches the network, with the socket address of
 * the route actually used, then proceeds with the request unchanged.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 请求客户端的网络拦截器：记录每个请求实际连到的地址（自定义 DNS 选出的 IP）
 */
class ClientNetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A missing connection logs as null.
        WelderexLogApi.debug(
            WelderexRequestClient.tagValue,
            "[dns] ${request.method()} ${request.url().host()} -> ${chain.connection()?.route()?.socketAddress()}"
        )
        return chain.proceed(request)
    }
}
