package welderex.hub

/**
 * The groups of finder patterns found in a frame, nearest to the target point first.
 */
class FinderResult(val candidates: List<AlignmentCandidate>) {

    /** The module size in pixels of the nearest group; null when there is no group. */
    val moduleSize: Float? get() = candidates.firstOrNull()?.moduleSize
}
