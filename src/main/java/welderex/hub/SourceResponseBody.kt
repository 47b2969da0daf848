package welderex.hub

class SourceResponseBody(private val contentType: String?, private val contentLength: Long, private val source: BufferedSource) : ResponseBody() {
    /**
     * A null content type returns null without calling MediaType.d.
     */
    override fun contentType() = contentType?.let { MediaType.d(it) }
    override fun source() = source
    override fun contentLength() = contentLength
}
