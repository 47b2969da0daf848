package welderex.hub

/**
 * A lexicon resource as the native side knows it: [id] is its path, [version] and [revision] the
 * identity kind and token that tell one build of it from another.
 */
data class Source(
    val id: String,
    val version: Int,
    val revision: Int,
)
