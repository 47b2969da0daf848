package welderex.hub

/** A grayscale image, one byte per pixel, rows packed [width] bytes apart. */
internal class ByteImage(val data: ByteArray, val width: Int, val height: Int)
