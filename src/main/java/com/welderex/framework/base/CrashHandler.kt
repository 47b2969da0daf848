package com.welderex.framework.base

import com.welderex.log.api.WelderexLogApi

/**
 * Default handler for uncaught exceptions: writes the crash to the app log, then hands it on to
 * the handler that was installed before (normally the system one, which ends the process).
 */
class CrashHandler : Thread.UncaughtExceptionHandler {

    private val previousHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            WelderexLogApi.exception("CrashHandler", throwable, "uncaught exception in thread ${thread.name}")
        } catch (_: Throwable) {
        }
        previousHandler?.uncaughtException(thread, throwable)
    }
}
