/*
 * Checks how LocalUriPolicy maps a page location to a base URI on a fixed https host. Asset pages
 * get an /assets/ path, and files under filesDir get a /files/ path. The policy then accepts only
 * files beside that page. Remote pages must use https and their own host. A page outside filesDir,
 * on the policy's own host, or on plain http must make the constructor fail.
 */
package welderex.hub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.URI
import java.nio.file.Files

class LocalUriPolicyTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own temp directory.
     */
    private val filesDir: File = Files.createTempDirectory("files").toFile()

    @Test
    fun assetPageServesOnlyWebFilesBelowItsDirectory() {
        val policy = LocalUriPolicy("assets://chart/index.html", filesDir)
        assertEquals(URI("https://policy-local.invalid/assets/chart/index.html"), policy.baseUri)
        assertEquals("chart/app.css", policy.getAssetPath(URI("https://policy-local.invalid/assets/chart/app.css")))
        assertNull(policy.getAssetPath(URI("https://policy-local.invalid/assets/other/app.css")))
        // The ".." segment would lead out of chart/, so the path is refused.
        assertNull(policy.getAssetPath(URI("https://policy-local.invalid/assets/chart/../x.css")))
        assertFalse(policy.matches(URI("https://policy-local.invalid/assets/chart/data.json")))
    }

    @Test
    fun localFilePageResolvesOnlyFilesBesideIt() {
        File(filesDir, "doc").mkdirs()
        val page = File(filesDir, "doc/index.html").apply { writeText("<html/>") }
        val policy = LocalUriPolicy(page.path, filesDir)
        assertEquals(URI("https://policy-local.invalid/files/doc/index.html"), policy.baseUri)
        // The resolved file comes back in canonical form.
        assertEquals(page.canonicalFile, policy.resolveFile(URI("https://policy-local.invalid/files/doc/index.html")))
        assertNull(policy.resolveFile(URI("https://policy-local.invalid/files/other.html")))
        // A page in the parent of filesDir is outside it, so construction fails.
        assertTrue(runCatching { LocalUriPolicy(File(filesDir.parentFile, "x.html").path, filesDir) }.isFailure)
    }

    @Test
    fun remotePagesMustUseHttpsAndTheirOwnHost() {
        val policy = LocalUriPolicy("https://example.com/privacy.html", filesDir)
        // An explicit port 443 is the https default and still matches.
        assertTrue(policy.matches(URI("https://example.com:443/other")))
        assertFalse(policy.matches(URI("http://example.com/privacy.html")))
        assertTrue(runCatching { LocalUriPolicy("https://policy-local.invalid/x.html", filesDir) }.isFailure)
        assertTrue(runCatching { LocalUriPolicy("http://example.com/x.html", filesDir) }.isFailure)
    }
}
