package welderex.hub

/**
 * A frame in which no code was read. modulePxDebug is the module size in pixels of the finder
 * patterns that were seen, or null when none were; logFailure marks the frames worth logging.
 */
class FailureResult(val logFailure: Boolean, val modulePxDebug: Float?) {

    /** True when finder patterns were seen, so the module size can steer the zoom. */
    val isUsable: Boolean get() = modulePxDebug != null

    /** The module size in pixels; 0 when no finder pattern was seen. */
    val moduleSize: Float get() = modulePxDebug ?: 0f
}
