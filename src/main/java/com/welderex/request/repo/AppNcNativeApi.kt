package com.welderex.request.repo

import com.welderex.log.api.WelderexLogApi

/**
 * Native entry of the request module: the HttpDNS account and the bundled DNS table per server
 * group (isShangDii), and the decoding of streamed response blocks.
 */
object AppNcNativeApi {

    init {
        kotlin.runCatching {
            WelderexLogApi.nLog("[AppNcNativeApi][loadLibrary][hdhublib]")
            System.loadLibrary("hdhublib")
        }.onFailure {
            WelderexLogApi.exception("", it)
        }
    }

    /** HttpDNS account id. */
    @JvmStatic
    external fun getAppId(isShangDii: Boolean): String

    /** HttpDNS request-signing secret. */
    @JvmStatic
    external fun getSecretKey(isShangDii: Boolean): String

    /** Bundled DNS table, JSON `{"data":{"ver":…,"push":…,"host":…,"list":{api:{"v4":[…],"v6":[…],…}}}}`. */
    @JvmStatic
    external fun getDnsData(isShangDii: Boolean): String

    @JvmStatic
    external fun getPrimaryDomain(isShangDii: Boolean): String

    @JvmStatic
    external fun getSecondaryDomain(isShangDii: Boolean): String

    /** Decodes one streamed block with the apk id and the request's ts; null when it cannot. */
    @JvmStatic
    external fun a(data: ByteArray, apkId: String, token: String?): ByteArray?
}
