package com.welderex.framework.repo.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PreferenceDelegate
import welderex.hub.StringPreferenceKey

/**
 * Copies the client id from the preferences file into the database store (store 0, "00000"),
 * the copy WelderexAppEnvApi.clientId falls back to when the preferences are lost.
 */
class AppSharedDataBackupWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        WelderexLogApi.nLog("[LIFECYCLE]=execute AppSharedDataBackupWorker worker")
        val clientId by PreferenceDelegate("00000", "")
        if (clientId.isNotEmpty() && clientId != StringPreferenceKey.get(0, "00000", "")) {
            StringPreferenceKey.put(0, "00000", clientId)
        }
        return Result.success()
    }
}
