package welderex.hub

import android.graphics.PointF

/**
 * One code read from a frame: its text and its result points in the frame's crop coordinates.
 */
class QrCodeItem(val content: String, val pts: Array<PointF>) {

    /** The centre of the points, where the user taps to pick this code; 0 when there are none. */
    val x: Float get() = if (pts.isEmpty()) 0f else pts.map { it.x }.average().toFloat()

    val y: Float get() = if (pts.isEmpty()) 0f else pts.map { it.y }.average().toFloat()
}
