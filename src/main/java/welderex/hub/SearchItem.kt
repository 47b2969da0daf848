package welderex.hub

/** One hit of [LexiconSearch.search]; fields the native reply left out are null. */
data class SearchItem(
    val text: String?,
    val entry: Int?,
    val score: Float,
)
