/*
 * Registers a provider under the authority "loader.test" and reaches it through the application's
 * ContentResolver. The test checks that AssetFileDescriptorLoader.openDescriptor asks for mode "r"
 * and returns a descriptor whose stream reads the file's bytes. It also checks that a null
 * descriptor from the provider becomes a FileNotFoundException whose message names the URI.
 */
package welderex.hub

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetFileDescriptorLoaderTest {
    /**
     * Test provider that records every mode it is asked to open. It serves the same temp file for
     * every path except "/missing", for which it returns null.
     */
    class FileProvider : ContentProvider() {
        /**
         * Read after the call to show which modes reached the provider and how many times it was
         * asked.
         */
        val modes = mutableListOf<String>()
        lateinit var file: File
        override fun onCreate() = true
        override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
            modes += mode
            if (uri.path == "/missing") return null
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // A start of 0 with UNKNOWN_LENGTH exposes the file from its first byte to its end, so
            // the stream reads "abc".
            return AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
        }
        /**
         * The remaining provider operations are not used by the loader here; they return null or
         * zero.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun opensReadOnlyAndTurnsAMissingDescriptorIntoFileNotFound() {
        // The returned instance is the one the resolver calls, so setting its file and reading its
        // modes afterwards goes to the same object.
        val provider = Robolectric.setupContentProvider(FileProvider::class.java, "loader.test")
        provider.file = File.createTempFile("data", ".bin").apply { writeText("abc") }
        val resolver = RuntimeEnvironment.getApplication().contentResolver

        val uri = Uri.parse("content://loader.test/data")
        val loader = AssetFileDescriptorLoader(resolver, uri)
        val descriptor = loader.openDescriptor(uri, resolver)
        assertEquals("abc", descriptor.createInputStream().bufferedReader().readText())
        // Exactly one open was made, and it was read-only.
        assertEquals(listOf("r"), provider.modes)

        val missing = Uri.parse("content://loader.test/missing")
        val error = runCatching { AssetFileDescriptorLoader(resolver, missing).openDescriptor(missing, resolver) }
            .exceptionOrNull()
        assertTrue(error is FileNotFoundException && error.message == "FileDescriptor is null for: $missing")
    }
}
