/*
 * Builds an OkHttp client with 10-second connect, read and write timeouts, a ping interval picked
 * at random from 50 to 54 seconds, retry on connection failure, application and network
 * interceptors and a custom DNS resolver. Its hostname verifier checks the server certificate
 * against substitute names rather than only the requested host. HubUtils.applyClientConfig gets
 * the builder last, just before build.
 */
package welderex.hub

import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.welderex.request.api.WelderexRequestDns
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random

internal object DnsClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10000, TimeUnit.MILLISECONDS)
        .readTimeout(10000, TimeUnit.MILLISECONDS)
        .writeTimeout(10000, TimeUnit.MILLISECONDS)
        .pingInterval((50L..54L).random(Random.Default), TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(ClientInterceptor())
        .dns(WelderexRequestDns())
        .addNetworkInterceptor(ClientNetworkInterceptor())
        .hostnameVerifier { hostname, session ->
            WelderexLogApi.error(WelderexRequestClient.tagValue, "HostnameVerifier() hostname=$hostname")
            // The primary domain and its subdomains are checked against the secondary domain
            // instead: "api.primary.example" becomes "api." plus "secondary.example".
            if (hostname == "primary.example" || hostname.endsWith(".primary.example")) {
                val alterDomain = hostname.removeSuffix("primary.example") + "secondary.example"
                HttpsURLConnection.getDefaultHostnameVerifier().verify(alterDomain, session)
            } else {
                // Each known host is tried as "<apiHost>.<knownHost>", and the first match accepts
                // the connection. If none match or the list is empty, the original hostname is
                // checked.
                WelderexRequestDns.instance.getApiByHost(hostname).let { dnsApiHost ->
                    DnsIpCache.getKnownHosts().forEach { knownHost ->
                        val alterDomain = "$dnsApiHost.$knownHost"
                        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(alterDomain, session)) {
                            WelderexLogApi.nLog("[dns] verify() success hostname=$hostname alterDomain=$alterDomain")
                            return@hostnameVerifier true
                        }
                        WelderexLogApi.error(WelderexRequestClient.tagValue, "[dns] verify() failed hostname=$hostname alterDomain=$alterDomain")
                    }
                    return@hostnameVerifier HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }
            }
        }
        .apply {
            // This runs after every setting above, so the shared config can override any of them.
            HubUtils.applyClientConfig(this)
        }
        .build()
}
