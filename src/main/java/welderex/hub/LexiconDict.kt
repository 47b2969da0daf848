package welderex.hub

import java.io.Closeable
import java.io.File
import java.util.zip.ZipFile

/**
 * An installed lexicon: an archive whose entries are named by key.
 */
class LexiconDict(val file: File) : Closeable {

    private val zip = ZipFile(file)

    /** The entry's bytes, or null when the lexicon has no such key. */
    fun getBytes(key: String): ByteArray? {
        val entry = zip.getEntry(key) ?: return null
        return zip.getInputStream(entry).use { it.readBytes() }
    }

    override fun close() {
        zip.close()
    }
}
