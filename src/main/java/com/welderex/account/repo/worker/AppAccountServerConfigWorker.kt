/*
 * Background work that refreshes the logged-in user's info, requests the experience period when
 * the environment is not lite OS and supports fetching it automatically, and logs the elapsed
 * time.
 */
package com.welderex.account.repo.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.log.api.WelderexLogApi

class AppAccountServerConfigWorker(
    context: Context,
    workerParams: WorkerParameters
) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        WelderexLogApi.nLog("[LIFECYCLE]=execute AppAccountServerConfigWorker worker")
        val startTime = System.currentTimeMillis()

        if (WelderexAppAccountApi.isLogin()) {
            AccountRequestApi.updateLoginUserInfo()
        }

        if (!WelderexAppEnvApi.isLiteOs() && WelderexAppEnvApi.isSupportAutoGetExperiencePeriod()) {
            WelderexAppRequestApi.experience(true)
        }
        WelderexLogApi.nLog("[MT] account server config request(${System.currentTimeMillis() - startTime})")
        // Success is reported whatever those requests do, so no outcome of theirs triggers a
        // WorkManager retry.
        return Result.success()
    }
}
