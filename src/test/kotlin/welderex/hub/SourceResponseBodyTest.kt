/*
 * Checks that SourceResponseBody parses its content type and reads the given okio source; a null
 * type gives null.
 */
package welderex.hub

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SourceResponseBodyTest {

    @Test
    fun readsTheSourceWithTheParsedContentType() {
        // 6 is the UTF-8 byte length of "héllo", since é takes two bytes.
        val body = SourceResponseBody("text/plain; charset=utf-8", 6, Buffer().writeUtf8("héllo"))
        assertEquals("text", body.contentType()!!.type())
        assertEquals("héllo", body.string())

        assertNull(SourceResponseBody(null, -1, Buffer()).contentType())
    }
}
