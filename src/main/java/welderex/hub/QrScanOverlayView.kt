package welderex.hub

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

/**
 * Drawn over the camera preview of the QR screen: a moving scan line while scanning, and a marker
 * on each code when several are in view for the user to pick one.
 */
class QrScanOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        strokeWidth = 2 * density
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GREEN }
    private var scanning = false
    private var scanStartTime = 0L
    private var codePoints: List<PointF> = emptyList()

    fun startScanning() {
        if (scanning) return
        scanning = true
        scanStartTime = System.currentTimeMillis()
        postInvalidateOnAnimation()
    }

    fun stopScanning() {
        scanning = false
        invalidate()
    }

    /** Marks these points (in this view's coordinates); an empty list removes the markers. */
    fun showCodePoints(points: List<PointF>) {
        codePoints = points.toList()
        invalidate()
    }

    /** The index of the marker within touch reach of (x, y), the nearest one first; -1 if none. */
    fun findCodeIndex(x: Float, y: Float): Int {
        val reach = TOUCH_RADIUS_DP * density
        var best = -1
        var bestDistance = Float.MAX_VALUE
        codePoints.forEachIndexed { index, point ->
            val dx = point.x - x
            val dy = point.y - y
            val distance = dx * dx + dy * dy
            if (distance <= reach * reach && distance < bestDistance) {
                best = index
                bestDistance = distance
            }
        }
        return best
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (point in codePoints) {
            canvas.drawCircle(point.x, point.y, MARKER_RADIUS_DP * density, markerPaint)
        }
        if (scanning && height > 0) {
            // The line sweeps from top to bottom once per SWEEP_MS.
            val phase = ((System.currentTimeMillis() - scanStartTime) % SWEEP_MS) / SWEEP_MS.toFloat()
            val lineY = height * phase
            canvas.drawLine(0f, lineY, width.toFloat(), lineY, linePaint)
            postInvalidateOnAnimation()
        }
    }

    private companion object {
        const val TOUCH_RADIUS_DP = 48f
        const val MARKER_RADIUS_DP = 12f
        const val SWEEP_MS = 2000L
    }
}
