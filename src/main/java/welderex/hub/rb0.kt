package welderex.hub

import java.io.IOException
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RealConnection
import okio.Sink
import okio.Source

interface rb0 {
    @Throws(IOException::class)
    fun d(request: Request, contentLength: Long): Sink

    @Throws(IOException::class)
    fun h(request: Request)

    @Throws(IOException::class)
    fun a()

    @Throws(IOException::class)
    fun e()

    /**
     * The return type is nullable, so callers must handle a null builder.
     */
    @Throws(IOException::class)
    fun b(expectContinue: Boolean): Response.Builder?

    @Throws(IOException::class)
    fun i(response: Response): Long

    @Throws(IOException::class)
    fun f(response: Response): Source

    @Throws(IOException::class)
    fun g(): Headers

    fun cancel()
    fun c(): RealConnection

    companion object {
        const val b = 100
    }
}
