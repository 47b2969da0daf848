/*
 * Reads the body into memory in 8 KB chunks, reports the running total after each chunk, and
 * closes the stream when done.
 */
package welderex.hub

import com.welderex.request.listener.WelderexRequestProgressListener
import okhttp3.ResponseBody
import java.io.ByteArrayOutputStream

/**
 * 读出整个响应体，边读边回调进度，读完后以 isDone = true 回调一次
 */
class ProgressBodyReader(
    private val body: ResponseBody,
    private val listener: WelderexRequestProgressListener
) {
    fun read(): ByteArray {
        val totalSize = body.contentLength()
        // Presizes the buffer to contentLength when it is known and fits an Int; -1 (unknown) or 0
        // falls back to 8192.
        val output = ByteArrayOutputStream(if (totalSize in 1..Int.MAX_VALUE) totalSize.toInt() else 8192)
        var readBytes = 0L
        val buffer = ByteArray(8192)
        body.byteStream().use { input ->
            var n: Int
            while (input.read(buffer).also { n = it } != -1) {
                output.write(buffer, 0, n)
                readBytes += n
                listener.onRequestProgress(readBytes, totalSize, false)
            }
        }
        listener.onRequestProgress(readBytes, totalSize, true)
        return output.toByteArray()
    }
}
