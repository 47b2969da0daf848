package welderex.hub

import com.welderex.ciku.search.SearchStatus

/** Visibility of pattern ids: one value per requested id, and the native encoded form. */
class PatternVisibility(
    val status: SearchStatus,
    val values: IntArray,
    val encoded: String,
)
