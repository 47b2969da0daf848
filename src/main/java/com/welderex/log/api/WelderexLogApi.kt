package com.welderex.log.api

import android.app.Application
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log. Every line goes to logcat; the debug and tagged lines only when debugging is on.
 * The level lines (d, i, n, u, w, e, f) whose level [enableDebug] switched on are also kept as the
 * app log, stamped with the server's time ([setDelta]), which [uploadAppLog] hands to the uploader
 * given to [initAppLog] while the log is not paused.
 */
object WelderexLogApi {
    private const val TAG = "WelderexLog"
    private const val MAX_APP_LOG = 256 * 1024

    // debug, info, notice, user, error, fatal; warnings go with errors.
    private val slogLevels = booleanArrayOf(false, false, true, true, true, true)
    private val appLog = StringBuilder()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile private var debuggable = false
    @Volatile private var delta = 0L
    @Volatile private var paused = false
    private var upload: ((String?) -> Boolean)? = null
    private var cid: (() -> String?)? = null
    private var channel: (() -> String?)? = null

    fun isDebuggable(): Boolean = debuggable

    fun enableDebug(
        debug: Boolean, debugLog: Boolean, infoLog: Boolean, noticeLog: Boolean,
        userLog: Boolean, errorLog: Boolean, fatalLog: Boolean
    ) {
        debuggable = debug
        synchronized(appLog) {
            listOf(debugLog, infoLog, noticeLog, userLog, errorLog, fatalLog).forEachIndexed { i, on -> slogLevels[i] = on }
        }
    }

    fun initAppLog(app: Application, upload: (String?) -> Boolean, cid: () -> String?, channel: () -> String?) {
        this.upload = upload
        this.cid = cid
        this.channel = channel
        nLog("initAppLog() package=${app.packageName}")
    }

    /** The server's clock less the device's, in milliseconds. */
    fun setDelta(delta: Long) {
        this.delta = delta
    }

    fun pauseAppLog() {
        paused = true
    }

    fun resumeAppLog() {
        paused = false
    }

    /** Hands the kept lines to the uploader; they are dropped once it reports success. */
    fun uploadAppLog() {
        val uploader = upload ?: return
        if (paused) return
        val text = synchronized(appLog) { appLog.toString() }
        if (text.isEmpty()) return
        val head = "cid=${cid?.invoke()} channel=${channel?.invoke()}\n"
        if (uploader(head + text)) {
            synchronized(appLog) { appLog.delete(0, minOf(text.length, appLog.length)) }
        }
    }

    fun dLog(msg: String) = slog(0, 'D', Log.DEBUG, msg)
    fun iLog(msg: String) = slog(1, 'I', Log.INFO, msg)
    fun nLog(msg: String) = slog(2, 'N', Log.INFO, msg)
    fun uLog(msg: String) = slog(3, 'U', Log.INFO, msg)
    fun wLog(msg: String) = slog(4, 'W', Log.WARN, msg)
    fun eLog(msg: String) = slog(4, 'E', Log.ERROR, msg)
    fun fLog(msg: String) = slog(5, 'F', Log.ASSERT, msg)

    fun debug(tag: String?, msg: String) {
        if (debuggable) Log.d(tag ?: TAG, msg)
    }

    fun info(tag: String?, msg: String) {
        if (debuggable) Log.i(tag ?: TAG, msg)
    }

    fun error(tag: String?, msg: String) {
        Log.e(tag ?: TAG, msg)
    }

    @JvmOverloads
    fun exception(tag: String?, t: Throwable, msg: String? = null) {
        Log.e(tag ?: TAG, msg ?: t.toString(), t)
        keep(4, 'E', "${tag ?: TAG}: ${msg ?: ""} ${Log.getStackTraceString(t)}")
    }

    private fun slog(level: Int, letter: Char, priority: Int, msg: String) {
        if (priority >= Log.INFO || debuggable) Log.println(priority, TAG, msg)
        keep(level, letter, msg)
    }

    private fun keep(level: Int, letter: Char, msg: String) {
        synchronized(appLog) {
            if (!slogLevels[level]) return
            if (appLog.length > MAX_APP_LOG) appLog.delete(0, appLog.length - MAX_APP_LOG / 2)
            appLog.append(timeFormat.format(Date(System.currentTimeMillis() + delta)))
                .append(' ').append(letter).append(' ').append(msg).append('\n')
        }
    }
}
