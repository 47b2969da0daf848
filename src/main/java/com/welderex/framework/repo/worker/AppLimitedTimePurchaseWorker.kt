package com.welderex.framework.repo.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welderex.log.api.WelderexLogApi

/**
 * Delayed work of the limited-time purchase offer. The application cancels it when it goes to the
 * background; nothing in the framework enqueues it, so it carries no work of its own.
 */
class AppLimitedTimePurchaseWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        WelderexLogApi.nLog("AppLimitedTimePurchaseWorker->doWork()")
        return Result.success()
    }
}
