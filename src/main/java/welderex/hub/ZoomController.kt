package welderex.hub

/**
 * Auto-zoom of the QR screen: from the module size of a code that was seen but not read, the zoom
 * ratio at which its modules become large enough to read. Zooming stops once the user zooms by
 * hand (cancelAutoZoom) until the next reset.
 */
class ZoomController {
    private var cancelled = false
    private var lastTargetTime = 0L

    fun reset() {
        cancelled = false
        lastTargetTime = 0L
    }

    fun cancelAutoZoom() {
        cancelled = true
    }

    /** Auto-zoom goes no further than MAX_AUTO_RATIO, nor past the device's maximum. */
    fun autoLimit(maxRatio: Float): Float = minOf(maxRatio, MAX_AUTO_RATIO).coerceAtLeast(1f)

    /**
     * The ratio to zoom to, or null to stay: when cancelled, when the modules are already large
     * enough, when the limit is reached, or within MIN_INTERVAL_MS of the last target. For example
     * modules of 2 px at 1x give 2x for a 4 px goal.
     */
    fun nextTarget(now: Long, currentRatio: Float, maxRatio: Float, moduleSizePx: Float): Float? {
        if (cancelled || moduleSizePx <= 0f || moduleSizePx >= TARGET_MODULE_PX) return null
        if (now - lastTargetTime < MIN_INTERVAL_MS) return null
        val limit = autoLimit(maxRatio)
        val target = (currentRatio * TARGET_MODULE_PX / moduleSizePx).coerceAtMost(limit)
        if (target - currentRatio < MIN_STEP) return null
        lastTargetTime = now
        return target
    }

    private companion object {
        const val MAX_AUTO_RATIO = 4f
        const val TARGET_MODULE_PX = 4f
        const val MIN_INTERVAL_MS = 800L
        const val MIN_STEP = 0.1f
    }
}
