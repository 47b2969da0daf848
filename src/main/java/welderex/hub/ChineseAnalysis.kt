package welderex.hub

/** The original [text] and the words the native segmenter cut it into. */
data class ChineseAnalysis(
    val text: String,
    val tokens: List<String>,
)
