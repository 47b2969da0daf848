package welderex.hub

import kotlin.math.ceil
import kotlin.math.floor

/**
 * One group of finder-pattern centres, each packed as [x, y, moduleSize]: three for a whole code,
 * fewer when the rest of the code was not seen.
 */
class AlignmentCandidate(val points: List<FloatArray>) {

    val x: Float = points.map { it[0] }.average().toFloat()

    val y: Float = points.map { it[1] }.average().toFloat()

    val moduleSize: Float = points.map { it[2] }.average().toFloat()

    /**
     * The part of a frameWidth x frameHeight frame that holds this group's code, or null when
     * nothing of it lies in the frame. A finder centre sits 3.5 modules inside the code, and 4
     * modules of quiet zone follow, so a full group reaches 8 modules past its centres. With fewer
     * than three centres the code may reach past them by a whole small code, taken as 25 modules.
     */
    fun roi(frameWidth: Int, frameHeight: Int): ScanRegion? {
        val margin = moduleSize * if (points.size >= 3) FULL_GROUP_MARGIN else PARTIAL_GROUP_MARGIN
        val left = floor(points.minOf { it[0] } - margin).toInt().coerceAtLeast(0)
        val top = floor(points.minOf { it[1] } - margin).toInt().coerceAtLeast(0)
        val right = ceil(points.maxOf { it[0] } + margin).toInt().coerceAtMost(frameWidth)
        val bottom = ceil(points.maxOf { it[1] } + margin).toInt().coerceAtMost(frameHeight)
        if (right <= left || bottom <= top) {
            return null
        }
        return ScanRegion(left, top, right - left, bottom - top)
    }

    private companion object {
        const val FULL_GROUP_MARGIN = 8f
        const val PARTIAL_GROUP_MARGIN = 25f
    }
}
