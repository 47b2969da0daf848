package welderex.hub

/**
 * Where a pattern page left off: valid only for the same engine [handle], normalized [query] and
 * word-source [key]; [offset] and [last] are the raw id and uwid to resume after.
 */
class SearchCursor(
    val handle: Long,
    val query: String,
    val key: String,
    val offset: Long,
    val last: Long,
)
