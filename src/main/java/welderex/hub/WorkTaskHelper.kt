/*
 * Runs plain tasks on a cached thread pool or on the main looper, and schedules WorkManager work
 * for worker classes. One lazily created instance holds the pool and a main-thread Handler, and it
 * fetches WorkManager from AppBaseApplication.application on each use. One-shot, delayed and daily
 * requests enqueue under unique names built from the class name (bare, _delay, _daily) with
 * REPLACE, so a new request cancels only the pending request of its own kind.
 */
package welderex.hub

import android.os.Handler
import android.os.Looper
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.welderex.framework.base.AppBaseApplication
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs background and UI-thread tasks, and schedules WorkManager work. Unique work is named after
 * the worker class, so each class has at most one pending run of each kind (immediate, delayed,
 * daily).
 */
class WorkTaskHelper private constructor() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so threads racing on first access still share one
         * instance.
         */
        val instance: WorkTaskHelper by lazy { WorkTaskHelper() }
    }

    /**
     * The cached pool starts a new thread when none is idle, so a submitted task never waits
     * behind a long-running one.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * It is looked up again on every access, so AppBaseApplication.application is read at call
     * time.
     */
    private val workManager: WorkManager
        get() = WorkManager.getInstance(AppBaseApplication.application)

    fun executeTask(task: () -> Unit) {
        executor.execute(task)
    }

    fun executeUiTask(task: () -> Unit) {
        // On the main thread the task runs before this method returns; from any other thread it
        // runs later, when the main looper reaches it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            mainHandler.post(task)
        }
    }

    fun executeUiDelayTask(delayMillis: Long, task: () -> Unit) {
        // Android counts the delay in uptime, so time the device spends in deep sleep does not
        // shorten it.
        mainHandler.postDelayed(task, delayMillis)
    }

    /** The task runs on a background thread once the main thread's queue has gone idle. */
    fun executeTaskWhenIdle(task: () -> Unit) {
        // The idle handler is added from inside the posted runnable, because Looper.myQueue()
        // returns the queue of the calling thread, and that queue must be the main one.
        mainHandler.post {
            Looper.myQueue().addIdleHandler {
                executeTask(task)
                // Returning false removes the idle handler after its first call, so the task runs
                // once and not on every later idle.
                false
            }
        }
    }

    fun executeUniqueTask(workerClass: Class<out ListenableWorker>, configureData: ((Data.Builder) -> Unit)?) {
        val request = OneTimeWorkRequest.Builder(workerClass)
            .setInputData(buildData(configureData))
            .build()
        // The name is the bare class name, so this request never replaces the _delay or _daily
        // work of the same class.
        workManager.enqueueUniqueWork(workerClass.name, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancelAll() {
        workManager.cancelAllWork()
    }

    /** Runs once a day, first at the next hourOfDay:minute of the device clock. */
    fun enqueueDailyUniquePeriodicTask(
        workerClass: Class<out ListenableWorker>,
        hourOfDay: Int,
        minute: Int,
        configureData: ((Data.Builder) -> Unit)?
    ) {
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Example: at 14:20 with 9:00 requested, today's 09:00 is not after now, so it moves
            // to tomorrow and the delay is 18 h 40 min. An exact match of the time also moves to
            // the next day.
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        // Only the first run is aimed at hourOfDay:minute, through the initial delay; later runs
        // follow the one-day period.
        val request = PeriodicWorkRequest.Builder(workerClass, 1, TimeUnit.DAYS)
            .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .setInputData(buildData(configureData))
            .build()
        // REPLACE drops the existing daily schedule, so each call restarts it from the newly
        // computed delay.
        workManager.enqueueUniquePeriodicWork(dailyName(workerClass), ExistingPeriodicWorkPolicy.REPLACE, request)
    }

    fun cancelDailyUniquePeriodicTask(workerClass: Class<out ListenableWorker>) {
        workManager.cancelUniqueWork(dailyName(workerClass))
    }

    fun enqueueDelayUniqueTask(
        workerClass: Class<out ListenableWorker>,
        delay: Long,
        timeUnit: TimeUnit,
        configureData: ((Data.Builder) -> Unit)?
    ) {
        val request = OneTimeWorkRequest.Builder(workerClass)
            .setInitialDelay(delay, timeUnit)
            .setInputData(buildData(configureData))
            .build()
        workManager.enqueueUniqueWork(delayName(workerClass), ExistingWorkPolicy.REPLACE, request)
    }

    /** The workers of the group run side by side after the shared delay. */
    fun enqueueDelayUniqueTaskGroup(
        workGroupName: String,
        workerClasses: List<Class<out ListenableWorker>>,
        delay: Long,
        timeUnit: TimeUnit
    ) {
        // An empty list enqueues nothing and leaves any existing work under workGroupName in
        // place.
        if (workerClasses.isEmpty()) return
        val requests = workerClasses.map {
            // Unlike the single-worker methods, group members get no input data.
            OneTimeWorkRequest.Builder(it).setInitialDelay(delay, timeUnit).build()
        }
        workManager.beginUniqueWork(workGroupName, ExistingWorkPolicy.REPLACE, requests).enqueue()
    }

    fun cancelDelayUniqueTask(workerClass: Class<out ListenableWorker>) {
        workManager.cancelUniqueWork(delayName(workerClass))
    }

    private fun buildData(configureData: ((Data.Builder) -> Unit)?): Data {
        val builder = Data.Builder()
        // With a null lambda the request gets an empty Data.
        configureData?.invoke(builder)
        return builder.build()
    }

    private fun dailyName(workerClass: Class<*>) = "${workerClass.name}_daily"

    private fun delayName(workerClass: Class<*>) = "${workerClass.name}_delay"
}
