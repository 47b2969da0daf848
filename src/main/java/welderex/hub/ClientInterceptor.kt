/*
 * Removes the client's internal marker headers, whose names start with header_key_, from each
 * request before passing it down the chain.
 */
package welderex.hub

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 请求客户端的应用拦截器：WelderexRequestClient 用 "header_key_*" 请求头在内部标记请求
 * （是否加密、是否流式），这些标记只供客户端内部使用，发出前去掉。
 */
class ClientInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val markers = request.headers().names().filter { it.startsWith(HEADER_MARKER_PREFIX) }
        // A request with no markers goes on as it is, without being rebuilt.
        if (markers.isEmpty()) return chain.proceed(request)
        val builder = request.newBuilder()
        markers.forEach { builder.removeHeader(it) }
        return chain.proceed(builder.build())
    }

    private companion object {
        const val HEADER_MARKER_PREFIX = "header_key_"
    }
}
