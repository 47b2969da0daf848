/*
 * Queues downloads keyed by url on one background thread, so files download one at a time.
 * startDownload records progress 0 and a FutureTask for the url. The task's progress and finish
 * steps act only while futures still maps the url to that same task, so a cancelled or replaced
 * download cannot change newer state. Finished urls move to completed, which a timer from
 * registerProgressUpdate polls and reports on the main thread.
 */
package welderex.hub

import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * 文件下载队列（应用导流的安装包下载）：按下载地址排队，逐个下载到应用外部存储的 Download 目录，
 * 下载进度由 registerProgressUpdate 注册的回调定时取得。
 */
object DownloadManager {

    /**
     * A single worker runs tasks one at a time, in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // 排队或下载中的地址 -> 进度（0..100）
    private val progressMap = ConcurrentHashMap<String, Int>()
    /**
     * The current task for each url. Tasks compare against it by identity to learn whether they
     * were replaced.
     */
    private val futures = ConcurrentHashMap<String, Future<*>>()

    // 已下载完成的地址
    private val completed = ConcurrentHashMap.newKeySet<String>()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var progressTimer: Timer? = null

    /**
     * 加入下载队列
     *
     * @param downloadID 下载地址
     * @param desHostPath 保存的文件名（绝对路径时按原路径保存）
     * @param isRetryDownload 已在队列中时是否重新下载
     * @return 是否在队列中
     */
    fun startDownload(
        downloadID: String?,
        desHostPath: String?,
        isXzUrl: Boolean,
        isRetryDownload: Boolean,
        netApi: String?,
        domain: String?
    ): Boolean {
        if (downloadID.isNullOrEmpty() || desHostPath.isNullOrEmpty()) {
            WelderexLogApi.eLog("DownloadManager.startDownload() failed url=$downloadID path=$desHostPath")
            return false
        }
        // Already queued: returns true without restarting, unless a retry is asked for, which
        // cancels the old task first.
        if (isInQueue(downloadID)) {
            if (!isRetryDownload) return true
            cancelDownload(downloadID)
        }
        // A relative name is placed under the app's external Download directory.
        val destFile = if (File(desHostPath).isAbsolute) {
            File(desHostPath)
        } else {
            File(AppBaseApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), desHostPath)
        }
        // Clears any earlier completion, so the poller does not report the new download as already
        // done.
        completed.remove(downloadID)
        progressMap[downloadID] = 0
        // lateinit lets the task's own body refer to the task for the identity checks.
        lateinit var task: FutureTask<Unit>
        task = FutureTask<Unit> {
            // Progress is read * 100 / total: 512 of 2048 bytes gives 25. replace only updates an
            // existing key, so a cancelled url, already removed from progressMap, is not added
            // back.
            val path = WelderexRequestClient.requestNetFile(downloadID, destFile.absolutePath, false) { read, total ->
                if (total > 0 && futures[downloadID] === task) progressMap.replace(downloadID, (read * 100 / total).toInt())
            }
            // Marks the url completed only if this task is still the current one, its progress
            // entry still exists and a path came back. Short-circuiting means a replaced task
            // leaves the newer task's entries alone.
            if (futures.remove(downloadID, task) && progressMap.remove(downloadID) != null && path != null) {
                completed.add(downloadID)
            }
            WelderexLogApi.nLog("DownloadManager download finished url=$downloadID path=$path")
        }
        // The task is stored before it is submitted, so its identity checks find itself once it
        // runs.
        futures[downloadID] = task
        executor.execute(task)
        return true
    }

    /**
     * 取消下载，url 为空时取消全部
     */
    fun cancelDownload(url: String?) {
        // Cancel-all works on a snapshot of the queued urls.
        val urls = if (url.isNullOrEmpty()) progressMap.keys.toList() else listOf(url)
        urls.forEach {
            progressMap.remove(it)
            // cancel(true) interrupts a running task. The later futures.remove(url, task) in that
            // task then fails, so the url is not marked completed.
            futures.remove(it)?.cancel(true)
        }
    }

    fun isInQueue(url: String?): Boolean = !url.isNullOrEmpty() && progressMap.containsKey(url)

    /**
     * 定时（首次延迟 startPos 毫秒，之后每 endPos 毫秒）在主线程回调 fileName 对应下载的进度；
     * 下载完成后调用 installAction，它返回 false 时停止回调。
     */
    fun registerProgressUpdate(
        startPos: Long,
        endPos: Long,
        fileName: String?,
        downloadProgressCallback: (url: String, progress: Int) -> Unit,
        installAction: (url: String) -> Boolean
    ) {
        if (fileName.isNullOrEmpty()) return
        // A daemon timer, so it does not keep the process alive.
        val timer = Timer("download-progress", true)
        // Posts from any earlier timer see this new timer here and return without calling back.
        progressTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Both values are read on the timer thread and captured before posting to the main
                // thread.
                val progress = progressMap[fileName]
                val isCompleted = completed.contains(fileName)
                mainHandler.post {
                    if (progressTimer !== timer) return@post
                    if (isCompleted) {
                        downloadProgressCallback(fileName, 100)
                        // While installAction returns true, the next tick reports 100 again.
                        // Returning false clears the completion and stops this timer.
                        if (!installAction(fileName)) {
                            completed.remove(fileName)
                            timer.cancel()
                        }
                    } else if (progress != null) {
                        downloadProgressCallback(fileName, progress)
                    }
                }
            }
        }, startPos, endPos)
    }

    fun unregisterProgressUpdate() {
        // Clearing the field also makes pending posts from the cancelled timer return early.
        progressTimer?.cancel()
        progressTimer = null
    }
}
