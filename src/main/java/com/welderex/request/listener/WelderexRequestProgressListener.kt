package com.welderex.request.listener

/**
 * 请求读取进度回调
 */
interface WelderexRequestProgressListener {
    /**
     * @param progress 已读取的字节数
     * @param totalSize 总字节数（未知时 <= 0）
     * @param isDone 是否已读完
     */
    fun onRequestProgress(progress: Long, totalSize: Long, isDone: Boolean)
}
