package welderex.hub

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app configuration (see [AppConfigStore.currentConfig]) to every request as headers,
 * replacing headers of the same name.
 */
class AppConfigInterceptor(private val config: Map<String, String>) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        config.forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
