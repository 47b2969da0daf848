/*
 * Abstracts a connection whose open yields an okio Sink and may throw IOException.
 */
package welderex.hub

import java.io.IOException
import okio.Sink

interface ConnectionHandle {
    @Throws(IOException::class)
    fun open(): Sink

    fun close()
}
