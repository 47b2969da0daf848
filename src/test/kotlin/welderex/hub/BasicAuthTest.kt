package welderex.hub

import java.nio.charset.StandardCharsets
import org.junit.Assert.assertEquals
import org.junit.Test

class BasicAuthTest {

    @Test
    fun encodesUserAndPasswordInTheGivenCharset() {
        assertEquals("Basic dXNlcjpwYXNz", BasicAuth.basicAuthHeader("user", "pass"))
        // "é" is one byte in ISO-8859-1 (the default) and two in UTF-8.
        assertEquals("Basic 6Trp", BasicAuth.basicAuthHeader("é", "é"))
        assertEquals("Basic w6k6w6k=", BasicAuth.basicAuthHeader("é", "é", StandardCharsets.UTF_8))
    }
}
