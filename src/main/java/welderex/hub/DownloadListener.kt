/*
 * Lets a downloader report a url's progress, its finished file or its error.
 */
package welderex.hub

import java.io.File

/**
 * 文件下载的进度、完成与失败回调；回调发生在下载线程上。
 */
interface DownloadListener {

    /**
     * @param progress 百分比（0-100），总长度未知时为 0
     * @param totalBytes 总长度，未知时为 -1
     */
    fun onDownloadProgress(url: String, progress: Int, downloadedBytes: Long, totalBytes: Long)

    fun onFileDownloaded(url: String, file: File)

    /**
     * ex is the failure that ended the download of url.
     */
    fun onDownloadError(url: String, ex: Exception)
}
