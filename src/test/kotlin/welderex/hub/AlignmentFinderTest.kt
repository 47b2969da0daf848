/*
 * Checks AlignmentFinder against BitMatrix images that hold one known dark region. It must report
 * four points near the region's corners. It must return exactly the arrays that ZXing's
 * WhiteRectangleDetector returns for the same image and search window. It must throw
 * NotFoundException when the region reaches the image edge, when the image is blank, or when the
 * window lies partly outside the image.
 */
package welderex.hub

import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.detector.WhiteRectangleDetector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AlignmentFinderTest {
    /**
     * Sets a side-by-side block whose top-left pixel is (left, top), so square(100, 35, 35, 30)
     * covers columns and rows 35 through 64, the corner values used below.
     */
    private fun square(size: Int, left: Int, top: Int, side: Int) =
        BitMatrix(size).apply { setRegion(left, top, side, side) }

    @Test
    fun findsTheFourCornersOfADarkSquareAroundTheMiddle() {
        val points = AlignmentFinder(square(100, 35, 35, 30)).detect()
        // One point near each corner of the square (35..64), whatever their order.
        assertEquals(4, points.size)
        val corners = listOf(35f to 35f, 64f to 35f, 35f to 64f, 64f to 64f)
        for ((cx, cy) in corners) {
            assertEquals("no point near ($cx, $cy)", 1,
                points.count { Math.abs(it.x - cx) <= 2 && Math.abs(it.y - cy) <= 2 })
        }
    }

    @Test
    fun givesTheSamePointsAsZxingsWhiteRectangleDetector() {
        val diamond = BitMatrix(120).apply {
            for (y in 0 until 120) for (x in 0 until 120) if (Math.abs(x - 55) + Math.abs(y - 62) <= 25) set(x, y)
        }
        for (image in listOf(square(100, 35, 35, 30), square(100, 40, 44, 24), diamond)) {
            assertArrayEquals(WhiteRectangleDetector(image).detect(), AlignmentFinder(image).detect())
        }
        val offCentre = square(200, 120, 20, 40)
        // The extra arguments are the detector's initial window size and its centre x and y; a
        // window of 10 around (140, 40) starts inside the square spanning x 120..159 and y 20..59.
        assertArrayEquals(WhiteRectangleDetector(offCentre, 10, 140, 40).detect(),
            AlignmentFinder(offCentre, 10, 140, 40).detect())
    }

    @Test
    fun aRegionThatReachesTheEdgeOrAWindowOutsideTheImageIsNotFound() {
        // This square starts on row 0, so the region touches the top edge.
        assertThrows(NotFoundException::class.java) { AlignmentFinder(square(100, 30, 0, 60)).detect() }
        assertThrows(NotFoundException::class.java) { AlignmentFinder(BitMatrix(100)).detect() }
        // No detect() call here: a window of 10 around x = 4 would begin at column -1, so the
        // constructor itself must throw.
        assertThrows(NotFoundException::class.java) { AlignmentFinder(square(100, 0, 0, 10), 10, 4, 50) }
    }
}
