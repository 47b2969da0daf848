/*
 * Holds one page of pattern search results: status, matched uwids, the cursor for the next page,
 * and completion flags.
 */
package welderex.hub

import com.welderex.ciku.search.SearchStatus

internal data class PatternSearchPage(
    val status: SearchStatus,
    val uwids: List<String>,
    val nextCursor: SearchCursor?,
    val complete: Boolean,
    val indexed: Boolean = false,
    val scanned: Int = 0
)
