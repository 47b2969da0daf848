/*
 * Runs the server config request synchronously inside the worker and logs how long it took. It
 * returns success once update returns, without looking at the outcome of the request.
 */
package com.welderex.framework.repo.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.log.api.WelderexLogApi

/**
 * Refreshes the server-side app configuration (update.php: mall switches, log levels, security
 * settings) once per start.
 */
class AppServerConfigWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        WelderexLogApi.nLog("[LIFECYCLE]=execute AppServerConfigWorker worker")
        val startTime = System.currentTimeMillis()
        WelderexAppRequestApi.update()
        // The elapsed time is wall-clock milliseconds, so a clock change during the request skews
        // it.
        WelderexLogApi.nLog("[MT] server config request(${System.currentTimeMillis() - startTime})")
        return Result.success()
    }
}
