package welderex.hub

/** The original [text] and the two token lists of the native analyzer: split and joined forms. */
data class EnglishAnalysis(
    val text: String,
    val enSplit: List<String>,
    val enJoin: List<String>,
)
