package welderex.hub

import kotlin.math.pow
import kotlin.math.roundToInt

// Grayscale passes over a region of a byte image: adaptive thresholding and a gamma lookup.
internal object ImageThresholds {
    private const val WHITE = 255.toByte()
    private const val BLACK = 0.toByte()

    val KERNELS = arrayOf(
        intArrayOf(1, 21, 9),
        intArrayOf(0, 31, 7),
        intArrayOf(1, 25, 3),
    )

    // Linear-to-sRGB encoding table, built once on first use.
    private val gammaLut by lazy {
        ByteArray(256) { v ->
            val c = v / 255.0
            val lin = if (c <= 0.0031308) c * 12.92 else 1.055 * c.pow(1.0 / 2.4) - 0.055
            ZoomMath.clamp((lin * 255.0).roundToInt(), 0, 255).toByte()
        }
    }

    // Adaptive local-mean threshold over the (x0, y0, w, h) region using an integral image;
    // the window reaches blockSize / 2 pixels on each side, clipped to the region.
    // Pixels brighter than mean - c become WHITE, the rest BLACK.
    fun adaptiveThreshold(
        src: ByteArray, stride: Int, x0: Int, y0: Int,
        w: Int, h: Int, blockSize: Int, c: Int
    ): ByteImage {
        val iw = w + 1
        // Row 0 and column 0 stay zero, so window sums at x1 = 0 or y1 = 0 need no special case.
        // Int sums reach 255 × w × h, so regions must stay under about 8.4 million pixels.
        val integral = IntArray((h + 1) * iw)
        for (y in 0 until h) {
            var rowSum = 0
            val row = (y0 + y) * stride + x0
            for (x in 0 until w) {
                // Masking reads the signed byte as 0..255.
                rowSum += src[row + x].toInt() and 0xFF
                integral[(y + 1) * iw + x + 1] = integral[y * iw + x + 1] + rowSum
            }
        }
        // blockSize 21 gives r = 10, a window of up to 21×21; an even blockSize gives a window one
        // pixel wider.
        val r = blockSize / 2
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            val y1 = ZoomMath.max(y - r, 0)
            val y2 = ZoomMath.min(y + r, h - 1)
            val srcRow = (y0 + y) * stride + x0
            for (x in 0 until w) {
                val x1 = ZoomMath.max(x - r, 0)
                val x2 = ZoomMath.min(x + r, w - 1)
                val sum = integral[(y2 + 1) * iw + x2 + 1] - integral[y1 * iw + x2 + 1] -
                    integral[(y2 + 1) * iw + x1] + integral[y1 * iw + x1]
                val count = (x2 - x1 + 1) * (y2 - y1 + 1)
                // Integer division truncates, e.g. sum 1000 over count 9 gives mean 111.
                val mean = sum / count
                val v = src[srcRow + x].toInt() and 0xFF
                out[y * w + x] = if (v > mean - c) WHITE else BLACK
            }
        }
        return ByteImage(out, w, h)
    }

    // Maps each pixel of the region through gammaLut.
    fun applyGammaLut(
        src: ByteArray, stride: Int, x0: Int, y0: Int,
        w: Int, h: Int
    ): ByteImage {
        val lut = gammaLut
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            val srcRow = (y0 + y) * stride + x0
            val dstRow = y * w
            for (x in 0 until w) {
                out[dstRow + x] = lut[src[srcRow + x].toInt() and 0xFF]
            }
        }
        return ByteImage(out, w, h)
    }
}
