package welderex.hub

import com.welderex.ciku.search.RecallGroupType

/** One recall group of a hybrid search: its kind, an optional label and the matched uwids. */
data class RecallGroup(
    val type: RecallGroupType,
    val label: String?,
    val items: List<String>,
)
