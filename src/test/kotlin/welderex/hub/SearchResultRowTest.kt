/*
 * Checks that SearchResultRow.parseRows turns one raw nested-array row into a row with its search
 * type, matched ids, tokens and id set, and that the row's result finds the listed word forms in
 * text.
 */
package welderex.hub

import com.welderex.ciku.search.SearchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchResultRowTest {

    @Test
    fun parsesRowsKeepingOnlyResultIdsAndHighlightsTheirForms() {
        val raw = arrayOf<Any?>(
            arrayOf<Any?>(
                intArrayOf(SearchType.EN_EXACT.id, 0, 1, 1),
                arrayOf("Running", "dogs"),
                intArrayOf(0, 1),
                arrayOf<Any?>(arrayOf("run", "running"), arrayOf("dog", "dogs")),
                intArrayOf(7, 3, 42),
            ),
        )
        // Of the row's ids 7, 3 and 42, only those also in the passed list (3, 7, 99) are kept, so
        // 42 is dropped.
        val row = SearchResultRow.parseRows(raw, intArrayOf(3, 7, 99)).single()

        assertEquals(SearchType.EN_EXACT, row.searchType)
        assertFalse(row.legacyFallback)
        assertEquals(listOf(0, 1), row.matchedIds)
        assertEquals(listOf(false, true), row.tokens.map { it.prefix })
        assertTrue(row.containsId("3") && row.containsId("7"))
        assertFalse(row.containsId("42"))
        // A non-numeric id is simply not found.
        assertFalse(row.containsId("x"))

        val text = "dogs running after running dogs"
        // Only one in-order pair is reported, a form of the first word followed by a form of the
        // second, so the leading "dogs" is not matched.
        val hits = row.result.findMatches(text).map { text.substring(it.start, it.end) }
        assertEquals(listOf("running", "dogs"), hits)
    }
}
