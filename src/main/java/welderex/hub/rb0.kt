package welderex.hub

import java.io.IOException

/**
 * Every member except cancel and c may throw IOException, and callers must handle it.
 */
interface rb0 {
    @Throws(IOException::class)
    fun d(request: t32, contentLength: Long): mc2

    @Throws(IOException::class)
    fun h(request: t32)

    @Throws(IOException::class)
    fun a()

    @Throws(IOException::class)
    fun e()

    @Throws(IOException::class)
    fun b(expectContinue: Boolean): z42.a?

    @Throws(IOException::class)
    fun i(response: z42): Long

    @Throws(IOException::class)
    fun f(response: z42): rd2

    @Throws(IOException::class)
    fun g(): ju0

    fun cancel()
    fun c(): l12

    companion object {
        const val b = 100
    }
}
