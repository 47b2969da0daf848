package welderex.hub

/**
 * A [SearchResult] with the query, the resource generation it was searched at, the result rows
 * and the cache key (null when the search ended before building one).
 */
class SearchDetailed(
    val result: SearchResult,
    val query: String,
    val generation: Long,
    val plans: List<SearchResultRow>,
    val cacheKey: String? = null,
)
