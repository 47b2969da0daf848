package welderex.hub

import com.welderex.ciku.search.SearchStatus

// Uwids matched by the active patterns, with the search status and the source they belong to.
internal data class PatternUwidSet(
    val status: SearchStatus,
    val uwids: IntArray,
    val source: Source?,
    val sourceIdentity: Long,
    val indexed: Boolean = false,
    val scanned: Int = 0,
)
