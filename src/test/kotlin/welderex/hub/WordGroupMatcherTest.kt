package welderex.hub

import org.junit.Assert.assertEquals
import org.junit.Test

class WordGroupMatcherTest {

    private fun words(text: String, spans: List<Span>) = spans.map { text.substring(it.start, it.end) }

    @Test
    fun keepsTheTightestInOrderMatchesSortedByEnd() {
        val matcher = WordGroupMatcher.build(listOf(listOf("quick"), listOf("fox", "foxes")))

        // "Quick brown fox" has one word in between; "quick foxes" and "quick fox" have none.
        val text = "Quick brown fox, a quick foxes' den and a quick fox."
        val spans = matcher.findMatches(text)
        assertEquals(listOf("quick", "foxes", "quick", "fox"), words(text, spans))
        assertEquals(spans.sortedBy { it.end }, spans)

        // A group-1 word before any group-0 word starts no chain.
        assertEquals(emptyList<Span>(), matcher.findMatches("fox then quick"))
    }

    @Test
    fun singleGroupMatchesEveryWordCaseInsensitivelyWithInnerApostrophesKept() {
        val matcher = WordGroupMatcher.build(listOf(listOf("Don't", "dogs")))
        val text = "DON'T feed the dogs' dogs; dont"
        assertEquals(listOf("DON'T", "dogs", "dogs"), words(text, matcher.findMatches(text)))
    }
}
