/*
 * Declares the JNI bridge to the lexicon native libraries. Both libraries are loaded once, the
 * first time the object is used, and the outcome is exposed through getIsLoaded. The external
 * functions cover initialisation and release, engine create, search and destroy through a Long
 * handle, index generation, preloading, pattern paging and text analysis. Many of them take an
 * optional ByteBuffer named cancelBuffer or cancel. Results come back as untyped Array<Any?>,
 * IntArray, Long or String values. onNativeEvent is a static entry point that forwards a level and
 * a message to log.
 */
package com.welderex.ciku.search

import android.content.res.AssetManager
import com.welderex.log.api.WelderexLogApi
import java.nio.ByteBuffer

internal object LexiconNative {
    /**
     * These are the levels passed to log. Any value other than 0, 2 or 3 is sent to nLog, and that
     * includes LEVEL_INFO.
     */
    const val LEVEL_DEBUG = 0
    const val LEVEL_INFO = 1
    const val LEVEL_WARN = 2
    const val LEVEL_ERROR = 3

    private const val TAG = "LexiconSearch"
    /**
     * This is evaluated once, during object initialisation. hdmdblib is loaded before hdlex, so if
     * hdmdblib fails, hdlex is never attempted. Every Throwable, UnsatisfiedLinkError included, is
     * caught, so a missing library gives false instead of an exception for the first caller.
     */
    private val loaded: Boolean = try {
        System.loadLibrary("hdmdblib")
        System.loadLibrary("hdlex")
        true
    } catch (e: Throwable) {
        log(LEVEL_ERROR, "[LexiconSearch] load libhdlex.so failed: $e")
        false
    }

    /**
     * Check this before calling any external function. Calling a native method whose library did
     * not load throws UnsatisfiedLinkError.
     */
    fun getIsLoaded(): Boolean = loaded

    @JvmStatic
    external fun nativeInit(assets: AssetManager?, dataDir: String, debug: Boolean)

    @JvmStatic
    external fun nativeConfigureAssetSources(paths: Array<String>)

    @JvmStatic
    external fun nativeRelease(onlyUnused: Boolean, reason: String): String

    @JvmStatic
    external fun nativeReleaseIfIdle(
        onlyUnused: Boolean,
        reason: String,
        expectedActivity: Long
    ): String

    @JvmStatic
    external fun nativeGeneration(): Long

    @JvmStatic
    external fun nativeMarkUse(): Long

    /**
     * Returns a Long. The engine search functions and nativeEngineDestroy each take a Long handle
     * parameter.
     */
    @JvmStatic
    external fun nativeEngineCreate(
        dtypeId: String,
        enableZhHead: Boolean,
        derivBitmap: ByteArray?,
        derivBitmapStart: Int,
        features: Int
    ): Long

    @JvmStatic
    external fun nativeEngineDestroy(handle: Long)

    /**
     * The parallel arrays are passed positionally and the result is an untyped, nullable
     * Array<Any?>. Callers must therefore agree with the native side on both element order and
     * element types.
     */
    @JvmStatic
    external fun nativeEngineSearchDetailed(
        handle: Long,
        typeIds: IntArray,
        forms: Array<String>,
        indexNames: Array<String>,
        dictTypes: IntArray,
        dictTypeTokens: IntArray,
        cancelBuffer: ByteBuffer?
    ): Array<Any?>?

    @JvmStatic
    external fun nativeEngineSearch(
        handle: Long,
        typeIds: IntArray,
        forms: Array<String>,
        indexNames: Array<String>,
        dictTypes: IntArray,
        dictTypeTokens: IntArray,
        cancelBuffer: ByteBuffer?
    ): Array<Any?>?

    @JvmStatic
    external fun nativeGenerationReadiness(
        persistentIndexRelativePaths: Array<String>,
        mainPath: String,
        examplePath: String?,
        identityKinds: IntArray
    ): IntArray?

    @JvmStatic
    external fun nativeGenerate(
        dtypeId: String,
        mainPath: String,
        examplePath: String?,
        identityKinds: IntArray,
        enabledDtypeIds: Array<String>,
        outDir: String,
        cancelBuffer: ByteBuffer?,
        patternOnly: Boolean,
        chineseOnly: Boolean
    ): Array<Any?>?

    @JvmStatic
    fun onNativeEvent(level: Int, message: String) = log(level, message)

    @JvmStatic
    external fun nativeDumpMemory(): String

    /**
     * The null default for cancelBuffer, here and in nativeChineseResourceIdentity, applies only
     * to Kotlin callers. Java callers must pass every argument because there is no JvmOverloads.
     */
    @JvmStatic
    external fun nativePreload(
        names: Array<String>,
        zhIdentityPath: String?,
        zhIdentityType: Int,
        zhIdentityToken: Int,
        cancelBuffer: ByteBuffer? = null
    )

    @JvmStatic
    external fun nativeChineseIndexReady(relativePath: String): Boolean

    @JvmStatic
    external fun nativePatternVisibility(
        dtypeId: String,
        path: String,
        identityKind: Int,
        identityToken: Int,
        candidateIds: IntArray,
        cancelBuffer: ByteBuffer?
    ): Array<Any?>?

    @JvmStatic
    external fun nativePatternPage(
        handle: Long,
        patternType: Int,
        direction: Int,
        key: String,
        path: String?,
        identityKind: Int,
        identityToken: Int,
        cursorPrimary: Long,
        cursorSecondary: Long,
        limit: Int,
        cancelBuffer: ByteBuffer?
    ): Array<Any?>?

    @JvmStatic
    external fun nativePatternSourceIdentity(
        path: String,
        identityKind: Int,
        identityToken: Int
    ): Long

    @JvmStatic
    external fun nativeChineseResourceIdentity(
        dtype: String,
        scope: Int,
        dictPath: String?,
        dictType: Int,
        dictToken: Int,
        cancelBuffer: ByteBuffer? = null
    ): Long

    @JvmStatic
    external fun nativeRefreshResourceGeneration(cancelBuffer: ByteBuffer?): Long

    @JvmStatic
    external fun nativeIndexSource(indexName: String): String

    @JvmStatic
    external fun nativeAnalyzeEnglish(
        text: String,
        dtypeId: String,
        cancelBuffer: ByteBuffer?
    ): Array<Any?>?

    @JvmStatic
    external fun nativeAnalyzeChinese(text: String, dtypeId: String): Array<Any?>?

    @JvmStatic
    external fun nativeSearch(
        typeId: Int,
        forms: Array<String>,
        file: String?,
        cancel: ByteBuffer?,
    ): Array<Any?>?

    fun log(level: Int, message: String) {
        // 日志失败不影响调用方
        runCatching {
            // DEBUG maps to dLog, WARN to wLog and ERROR to eLog. INFO and any unknown level fall
            // through to nLog.
            when (level) {
                LEVEL_DEBUG -> WelderexLogApi.dLog(message)
                LEVEL_WARN  -> WelderexLogApi.wLog(message)
                LEVEL_ERROR -> WelderexLogApi.eLog(message)
                else        -> WelderexLogApi.nLog(message)
            }
        }
    }
}
