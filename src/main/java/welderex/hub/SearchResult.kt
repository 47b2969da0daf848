package welderex.hub

import com.welderex.ciku.search.HybridScope
import com.welderex.ciku.search.QueryRoute
import com.welderex.ciku.search.SearchStatus

/**
 * Result of a lexicon search. [HybridSearchEngine] fills scope, route, key and groups;
 * [LexiconSearch] fills only [status] and [items].
 */
class SearchResult internal constructor(
    val status: SearchStatus,
    val scope: HybridScope?,
    internal val route: QueryRoute?,
    val normalizedKey: String,
    val hasChinese: Boolean,
    val groups: List<RecallGroup>,
    val hidden: List<String>,
    val items: List<SearchItem> = emptyList(),
) {
    constructor(status: SearchStatus, items: List<SearchItem>) :
        this(status, null, null, "", false, emptyList(), emptyList(), items)
}
