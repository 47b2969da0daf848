/*
 * Holds one saved search result row: its original strings, the word forms of its tokens, and a
 * sorted set of uwids. It supports membership checks on the uwids and builds a matcher lazily.
 * parseRows turns a nested Array/IntArray structure into rows. It keeps only ids found in the
 * given result ids and throws on any structure that does not match the expected layout.
 */
package welderex.hub

import com.welderex.ciku.search.SearchType
import java.util.Collections

/**
 * 一行保存下来的搜索结果。
 */
class SearchResultRow(
    /**
     * 搜索类型。
     */
    val searchType: SearchType,
    originals: List<String>,
    tokens: List<WordForms>,
    /**
     * 是否 legacy 模式
     */
    val legacyFallback: Boolean,
    val complete: Boolean,  // 是否完整数据
    ids: IntArray,
) {
    /**
     * The lists are copied and wrapped, so later changes to the caller's lists do not reach the
     * row.
     */
    val originals: List<String> = Collections.unmodifiableList(ArrayList(originals))

    val tokens: List<WordForms> = Collections.unmodifiableList(ArrayList(tokens))

    /** 有序 int uwid 数组 */
    private val ids: IntArray = ids.copyOf().apply { sort() }

    /** 命中的 original 位置（根据 tokens 反查，仅在 complete 时非空） */
    val matchedIds: List<Int> = Collections.unmodifiableList(
        if (complete) {
            // 保留在 tokens 中出现过的 original 下标，O(originals × tokens)
            originals.indices.filter { idx -> tokens.any { it.originalPosition == idx } }
        } else {
            // Incomplete rows report no matched positions, even when they have tokens.
            emptyList()
        }
    )

    /**
     * 懒构造 WordGroupMatcher。
     */
    val result: WordGroupMatcher by lazy {
        // The matcher is built on first access and cached. For an incomplete row it is built from
        // an empty forms list.
        val formsList = if (complete) tokens.map { it.forms } else emptyList()
        WordGroupMatcher.build(formsList)
    }

    val version = 1

    /** @return true 当且仅当 ids 中包含"字符串形式 uwid"（toIntOrNull 命中） */
    fun containsId(uwid: String): Boolean {
        // A string that is not a number gives false. For example, "42" is looked up as 42, while
        // "4a" returns false. binarySearch relies on ids having been sorted in the constructor.
        val int = uwid.toIntOrNull() ?: return false
        return ids.binarySearch(int) >= 0
    }

    /**
     * 粗略估算堆占用字节。
     */
    fun estimatedBytes(): Long {
        // For example, 2 ids, the original "ab" and one token with the form "ab" give 160 + 8 + 44
        // + 120 + 128 = 460.
        var bytes = 0L
        bytes += 160L
        bytes += ids.size * Int.SIZE_BYTES.toLong()
        originals.forEach { bytes += 40L + it.length * 2L }
        tokens.forEach { fd ->
            bytes += 120L
            fd.forms.forEach { bytes += 120L + it.length * 4L }
        }
        return bytes
    }

    companion object {

        /**
         * 把 `Array<Any?>` 形式的数据解析为 [SearchResultRow] 列表。
         */
        fun parseRows(value: Any?, resultIds: IntArray): List<SearchResultRow> {
            // A hash set makes each id filter lookup constant time.
            val idHashSet = resultIds.toHashSet()
            // Any value that is not an array gives an empty list. Elements inside the array,
            // however, are cast with as and throw on a wrong type.
            val flatFields = value as? Array<*> ?: return emptyList()   // 这样就不用处理 null 了

            val rows = ArrayList<SearchResultRow>(flatFields.size)

            for (rowObj in flatFields) {

                val fields = rowObj as Array<*>

                // Each row needs five fields: a header IntArray, originals, token locations, token
                // forms and ids. require throws IllegalArgumentException otherwise.
                require(fields.size == 5)

                // 头部：类型与标志位
                val ints = fields[0] as IntArray

                require(ints.size == 4)

                // Throws NoSuchElementException when no SearchType has this id.
                val searchType = SearchType.values().first { it.id == ints[0] }
                // check flags
                val legacyFallback = ints[1] != 0

                // originals
                val tempOriginals = fields[1] as Array<*>

                val originals = tempOriginals.map { it as String }

                // tokens 对应的 original 位置
                val tempOriginalsLocationList = fields[2] as IntArray

                // tokens 的变体
                val tempTokensFormsList = fields[3] as Array<*>

                // check complete
                val complete = ints[3] != 0

                // Only complete rows must have equally long token lists. For other rows the loop
                // below stops at the shorter list.
                if (complete) {
                    require(tempTokensFormsList.size == tempOriginalsLocationList.size)
                }

                val tokens = ArrayList<WordForms>(tempTokensFormsList.size)

                for (index in 0 until minOf(tempTokensFormsList.size, tempOriginalsLocationList.size)) {

                    val loc = tempOriginalsLocationList[index]

                    // Each token must point to an existing original, and each token needs at least
                    // one form.
                    require(loc >= 0 && loc < originals.size)

                    val forms = (tempTokensFormsList[index] as Array<*>).map { it as String }

                    require(forms.isNotEmpty())

                    // 只有最后一个 token 可能带标记
                    val isLast = ints[2] != 0 && index == (tempTokensFormsList.size - 1)

                    val original = originals[loc]

                    tokens.add(
                        WordForms(loc, original, forms, isLast)
                    )
                }

                // ids: invertedIds
                val tempInvertedIds = fields[4] as IntArray

                // 只保留 resultIds 中的 id
                val invertedIds = tempInvertedIds.filter { idHashSet.contains(it) }.toIntArray()

                val row = SearchResultRow(
                    searchType = searchType,
                    originals = originals,
                    tokens = tokens,
                    legacyFallback = legacyFallback,
                    complete = complete,
                    ids = invertedIds,
                )
                rows.add(row)
            }

            return Collections.unmodifiableList(rows)
        }
    }
}
