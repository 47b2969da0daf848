package com.welderex.framework.api

import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import welderex.hub.WorkTaskHelper
import java.util.concurrent.TimeUnit

/**
 * Central API for executing tasks on background threads or UI thread.
 */
class WelderexAppThreadApi {
    /**
     * Every entry point forwards unchanged to WorkTaskHelper.instance, and this object keeps no
     * state of its own.
     */
    companion object {
        /**
         * Execute a task on the background thread immediately.
         */
        fun executeTask(task: () -> Unit) = WorkTaskHelper.instance.executeTask(task)

        /**
         * Execute a task on the UI thread after a specified delay.
         */
        fun executeUiDelayTask(delayMillis: Long, task: () -> Unit) = WorkTaskHelper.instance.executeUiDelayTask(delayMillis, task)

        /**
         * Execute a task on the UI thread immediately.
         */
        fun executeUiTask(task: () -> Unit) = WorkTaskHelper.instance.executeUiTask(task)

        /**
         * Execute a task when the thread is idle.
         */
        fun executeTaskWhenIdle(task: () -> Unit) = WorkTaskHelper.instance.executeTaskWhenIdle(task)

        /**
         * Check if the current thread is the main (UI) thread.
         */
        fun isMainThread(): Boolean = Looper.getMainLooper() == Looper.myLooper()

        /**
         * Schedule a unique immediate background task using WorkManager.
         */
        fun executeUniqueTask(workerClass: Class<out ListenableWorker>, configureData: ((data: Data.Builder)->Unit)? = null) {
            // The builder callback is optional and is passed through as is, null included.
            WorkTaskHelper.instance.executeUniqueTask(workerClass, configureData)
        }

        /**
         * Cancel all scheduled WorkManager tasks.
         */
        fun cancelAllWork() {
            WorkTaskHelper.instance.cancelAll()
        }

        /**
         * Schedule a unique daily repeating task using WorkManager.
         */
        fun executeDailyUniquePeriodicTask(workerClass: Class<out ListenableWorker>, hourOfDay: Int, minute: Int, configureData:  ((data: Data.Builder)->Unit)? = null) {
            // hourOfDay and minute are not range-checked here. Any checking is left to the helper.
            WorkTaskHelper.instance.enqueueDailyUniquePeriodicTask(workerClass, hourOfDay, minute, configureData)
        }

        /**
         * Cancel a previously scheduled daily unique periodic WorkManager task.
         */
        fun cancelDailyUniquePeriodicTask(workerClass: Class<out ListenableWorker>) {
            // Only the worker class identifies the schedule, so schedules of one class with
            // different times or data cannot be cancelled separately.
            WorkTaskHelper.instance.cancelDailyUniquePeriodicTask(workerClass)
        }

        /**
         * Schedule a unique one-time task to execute after a specified delay using WorkManager.
         */
        fun executeDelayUniqueTask(workerClass: Class<out ListenableWorker>, delay: Long, timeUnit: TimeUnit, configureData:  ((data: Data.Builder)->Unit)? = null) {
            WorkTaskHelper.instance.enqueueDelayUniqueTask(workerClass, delay, timeUnit, configureData)
        }

        /**
         * Schedule a group of unique delayed tasks with a shared delay.
         */
        fun executeDelayUniqueTaskGroup(workGroupName: String, workerClasses: List<Class<out ListenableWorker>>, delay: Long, timeUnit: TimeUnit) {
            // Unlike the single delayed task, no input data can be attached to group members, and
            // all of them share one delay.
            WorkTaskHelper.instance.enqueueDelayUniqueTaskGroup(workGroupName, workerClasses, delay, timeUnit)
        }

        /**
         * Cancel a previously scheduled one-time delayed WorkManager task.
         */
        fun cancelDelayUniqueTask(workerClass: Class<out ListenableWorker>) {
            // Cancellation is keyed by worker class alone, as with the daily variant.
            WorkTaskHelper.instance.cancelDelayUniqueTask(workerClass)
        }
    }
}
