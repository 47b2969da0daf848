/*
 * Wraps a native library behind static Kotlin entry points. The init block loads the library once,
 * on first access to the object, and each public method forwards to a private external function.
 * The key, token and id getters catch nothing, so a native error reaches their caller. The three
 * checks at the end catch failures, log them and fall back to a default. Boolean arguments are
 * turned into 1 or 0 before crossing into native code.
 */
package com.welderex.framework.repo.config

import com.welderex.log.api.WelderexLogApi

/**
 * C++相关的接口统一入口
 */
object AppNativeApi {

    /**
     * Computed lazily and used as the log tag by the checks below.
     */
    private val classSimpleName: String by lazy { AppNativeApi.javaClass.simpleName }

    /**
     * Runs once, on first use of the object. A load failure is only logged, so the later external
     * calls fail rather than the object's initialization.
     */
    init {
        kotlin.runCatching {
            WelderexLogApi.nLog("[${classSimpleName}][loadLibrary][hdhublib]")
            System.loadLibrary("hdhublib")
        }.onFailure {
            WelderexLogApi.exception("", it)
        }
    }

    @JvmStatic
    fun getZyKey1Online(): String = getzykey1online()

    @JvmStatic
    fun getZyKey1Offline(): String = getzykey1offline()

    @JvmStatic
    fun getZyKey2Online(): String = getzykey2online()

    @JvmStatic
    fun getZyKey2Offline(): String = getzykey2offline()

    @JvmStatic
    fun getZyKey3Online(): String = getzykey3online()

    @JvmStatic
    fun getZyKey3Offline(): String = getzykey3offline()

    /// ali系 authToken
    @JvmStatic
    fun getAliAuthToken(version: Int): String = getaliauthtoken(version)

    /// ali系 appKey
    @JvmStatic
    fun getAliAppKey(isDebug: Boolean, version: Int = 0): String =
        getaliappkey(if (isDebug) 1 else 0, version)

    ///分享token
    @JvmStatic
    fun getShareToken(): String = getsharetoken()

    ///数据token
    @JvmStatic
    fun getDataToken(): String = getdatatoken()

    ///日志token
    @JvmStatic
    fun getLogToken(): String = getlogtoken()

    /**
     * 讯飞平台的appid
     */
    @JvmStatic
    fun getXfyunAppId(local: Int): String = getxfyunappid(local)

    /**
     * 荣耀应用的appId
     */
    @JvmStatic
    fun getHonorAppId(version: Int): String = gethonorappid(version)

    /**
     * 荣耀应用的cpId
     */
    @JvmStatic
    fun getHonorCpId(version: Int): String = gethonorcpid(version)

    /**
     * Bound through JNI to symbols in the loaded library, so renaming one or changing its
     * parameters needs a matching native change.
     */
    private external fun getzykey1online(): String

    private external fun getzykey1offline(): String

    private external fun getzykey2online(): String

    private external fun getzykey2offline(): String

    private external fun getzykey3online(): String

    private external fun getzykey3offline(): String

    private external fun getaliauthtoken(version: Int): String

    private external fun getaliappkey(isDebug: Int, version: Int): String

    private external fun getsharetoken(): String

    private external fun getdatatoken(): String

    private external fun getlogtoken(): String

    private external fun getxfyunappid(local: Int): String

    private external fun gethonorappid(version: Int): String

    private external fun gethonorcpid(version: Int): String

    /**
     * Returns an int that the wrapper reads as true only when it is positive.
     */
    private external fun issignaturevalid(signature: String): Int

    private external fun isdebuggerattachedbyptrace() : Int

    private external fun enableantidebug(flag: Int)

    // === 接口区：业务方的判断基于该部分的接口 ===

    /**
     * 检测签名是否一致，native调用失败时视为有效
     * 注意：
     *  如果需要更多的防护效果，需要引入其他的检测手段
     */
    @JvmStatic
    fun isSignatureValid(token: String): Boolean {
        // On native failure the default 1 counts as valid. For example, when the library did not
        // load, every call returns true.
        val isSignatureValid = runCatching {
            issignaturevalid(token)
        }.onFailure {
            WelderexLogApi.exception(classSimpleName, it)
        }.getOrDefault(1)
        // Any positive code means the signature matches; zero or a negative code means it does
        // not.
        return isSignatureValid > 0
    }

    /**
     * 是否开启反调试能力
     */
    @JvmStatic
    fun setAntiDebugEnabled(enabled: Boolean) {
        // Failures are only logged, so callers get no sign that the flag was not applied.
        runCatching {
            enableantidebug(if (enabled) 1 else 0)
        }.onFailure {
            WelderexLogApi.exception(classSimpleName, it)
        }
    }

    /**
     * 检测是否被调试器进程追踪
     */
    @JvmStatic
    fun isDebuggerAttached(): Boolean {
        // Falls back to 0 on failure, so an unavailable check reports that no debugger is
        // attached.
        val status = runCatching {
            isdebuggerattachedbyptrace()
        }.onFailure {
            WelderexLogApi.exception(classSimpleName, it)
        }.getOrDefault(0)
        // Logs on every call, including when the value is the fallback.
        WelderexLogApi.nLog("[PD] isDebuggerAttachedByPtrace() status=$status")
        return status > 0
    }

}
