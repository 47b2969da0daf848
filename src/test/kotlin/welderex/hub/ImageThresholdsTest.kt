package welderex.hub

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ImageThresholdsTest {

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun thresholdsAndGammaMapOnlyTheRegion() {
        // 4x3 source, region is the 3x2 block at (1, 1); column 0 and row 0 lie outside it.
        val src = b(
            0, 0, 0, 0,
            0, 200, 200, 200,
            0, 200, 60, 200,
        )
        // Full-region window: mean of the 6 pixels is 176, so only 60 falls to black.
        val bin = ImageThresholds.adaptiveThreshold(src, 4, 1, 1, 3, 2, blockSize = 5, c = 10)
        assertArrayEquals(b(255, 255, 255, 255, 0, 255), bin.data)

        val gamma = ImageThresholds.applyGammaLut(b(0, 0, 128, 255), 2, 0, 1, 2, 1)
        assertArrayEquals(b(188, 255), gamma.data)
    }
}
