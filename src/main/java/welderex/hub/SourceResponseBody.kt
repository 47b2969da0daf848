package welderex.hub

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource

class SourceResponseBody(private val contentType: String?, private val contentLength: Long, private val source: BufferedSource) : ResponseBody() {
    /**
     * A null content type returns null without calling MediaType.parse.
     */
    override fun contentType() = contentType?.let { MediaType.parse(it) }
    override fun source() = source
    override fun contentLength() = contentLength
}
