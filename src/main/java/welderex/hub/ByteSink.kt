/*
 * Declares the writing side of a buffered byte stream, usable both as an okio Sink and as a
 * java.nio WritableByteChannel. Callers append bytes, ByteStrings, strings in UTF-8 or another
 * charset, and integers in big-endian, little-endian, decimal or hexadecimal form. Most writers
 * return ByteSink so that calls can be chained. Every operation it declares may throw IOException.
 */
package welderex.hub

import java.io.IOException
import java.io.OutputStream
import java.nio.channels.WritableByteChannel
import java.nio.charset.Charset
import okio.Buffer
import okio.ByteString
import okio.Sink
import okio.Source

/**
 * A sink that keeps an internal buffer and supports writing typed values.
 */
interface ByteSink : Sink, WritableByteChannel {

    /**
     * Kept next to the buffer property below; at WARNING level existing calls still compile, and
     * ReplaceWith lets the IDE rewrite them to the property.
     */
    @Deprecated(
            message = "moved to val: use getBuffer() instead",
            replaceWith = ReplaceWith(expression = "buffer"),
            level = DeprecationLevel.WARNING
    )
    fun bufferDeprecated(): Buffer

    val buffer: Buffer

    val outputStream: OutputStream

    @Throws(IOException::class)
    fun write(byteString: ByteString): ByteSink

    @Throws(IOException::class)
    fun write(byteString: ByteString, offset: Int, byteCount: Int): ByteSink

    @Throws(IOException::class)
    fun emitCompleteSegments(): ByteSink

    @Throws(IOException::class)
    override fun flush()

    @Throws(IOException::class)
    fun emit(): ByteSink

    /**
     * Unlike writeAllFrom, which takes an explicit byteCount and returns the sink for chaining,
     * this returns a Long and cannot be chained.
     */
    @Throws(IOException::class)
    fun readAllFrom(source: Source): Long

    @Throws(IOException::class)
    fun writeAllFrom(source: Source, byteCount: Long): ByteSink

    @Throws(IOException::class)
    fun write(source: ByteArray): ByteSink

    @Throws(IOException::class)
    fun write(source: ByteArray, offset: Int, byteCount: Int): ByteSink

    @Throws(IOException::class)
    fun writeUtf8(string: String): ByteSink

    @Throws(IOException::class)
    fun writeUtf8(string: String, beginIndex: Int, endIndex: Int): ByteSink

    @Throws(IOException::class)
    fun writeUtf8CodePoint(codePoint: Int): ByteSink

    @Throws(IOException::class)
    fun write(string: String, charset: Charset): ByteSink

    @Throws(IOException::class)
    fun write(string: String, beginIndex: Int, endIndex: Int, charset: Charset): ByteSink

    /**
     * Takes an Int rather than a Byte, as writeShort and writeShortLe also do, so callers pass Int
     * values without narrowing them first.
     */
    @Throws(IOException::class)
    fun writeByte(b: Int): ByteSink

    @Throws(IOException::class)
    fun writeShort(s: Int): ByteSink

    @Throws(IOException::class)
    fun writeShortLe(s: Int): ByteSink

    @Throws(IOException::class)
    fun writeInt(i: Int): ByteSink

    @Throws(IOException::class)
    fun writeHexadecimalUnsignedLong(v: Long): ByteSink

    @Throws(IOException::class)
    fun writeIntLe(i: Int): ByteSink

    @Throws(IOException::class)
    fun writeLong(v: Long): ByteSink

    @Throws(IOException::class)
    fun writeLongLe(v: Long): ByteSink

    @Throws(IOException::class)
    fun writeDecimalLong(v: Long): ByteSink

}
