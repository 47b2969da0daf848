/*
 * Loads hdhublib when the object is first initialized and exposes two ids read from it; a failed
 * load is logged, not thrown.
 */
package com.welderex.request.repo

import com.welderex.log.api.WelderexLogApi

/**
 * Native ids of the request module.
 */
object AppRequestNativeApi {

    init {
        kotlin.runCatching {
            WelderexLogApi.nLog("[AppRequestNativeApi][loadLibrary][hdhublib]")
            System.loadLibrary("hdhublib")
        }.onFailure {
            WelderexLogApi.exception("", it)
        }
    }

    @JvmStatic
    external fun getApkId(): String

    @JvmStatic
    external fun getSoftId(): String
}
