package welderex.hub

/**
 * What [SearchGenerator] builds for one dtype: the dtype ids whose words are indexed, and whether a
 * DEGRADED search result asks for a rebuild.
 */
class GenerationSpec(
    private val wordRoots: List<String>,
    private val rebuildWhenDegraded: Boolean,
) {
    fun wordRoots(): List<String> = wordRoots

    fun rebuildWhenDegraded(): Boolean = rebuildWhenDegraded
}
