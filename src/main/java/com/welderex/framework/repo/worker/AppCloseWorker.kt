package com.welderex.framework.repo.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi

/**
 * Closes the application once it has stayed in the background for the survival time. It is armed
 * and cancelled by the application and its lifecycle callbacks.
 */
class AppCloseWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // The close kills the process while this work is still running, so WorkManager runs it
        // again in the next process. It is only armed once the framework is initialized, so a run
        // before that is such a leftover and just completes.
        if (AppBaseApplication.appFrameworkInitialized) {
            WelderexLogApi.nLog("AppCloseWorker->doWork() closeApplication()")
            AppBaseApplication.application.closeApplication()
        }
        return Result.success()
    }
}
