package com.welderex.framework.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The app's shared Moshi instance. The beans are Kotlin classes, which Moshi reads through the
 * Kotlin reflection adapter.
 */
class WelderexAppJsonApi {
    companion object {
        val moshi: Moshi by lazy {
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        }

        @JvmName("getMoshiFn")
        fun getMoshi(): Moshi = moshi

        /** Null for a null value or one Moshi cannot write. */
        fun toJson(value: Any?): String? {
            if (value == null) return null
            return try {
                moshi.adapter(Any::class.java).toJson(value)
            } catch (e: Exception) {
                null
            }
        }
    }
}
