package welderex.hub

/**
 * A rectangle of a frame, in pixels.
 */
data class ScanRegion(val left: Int, val top: Int, val width: Int, val height: Int)
