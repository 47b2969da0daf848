/*
 * Checks how TextNormalizer folds text for search and tells Chinese ideographs from other scripts.
 */
package welderex.hub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TextNormalizerTest {
    @Test
    fun searchQueriesAreFoldedToPlainLowercaseWords() {
        // Accents are stripped and punctuation is dropped except the inner apostrophe; runs of
        // spaces collapse and the ends are trimmed.
        assertEquals("cafe don't", TextNormalizer.normalizeForSearch("  Café!   don't ", keepSpace = true))
        assertEquals("cafedon't", TextNormalizer.normalizeForSearch("Café don't", keepSpace = false))
        // Full-width letters and digits become ASCII, the space and "!" go, and ideographs stay.
        assertEquals("ab1北京", TextNormalizer.normalizeAlnum("ＡＢ１ 北京!"))
        assertEquals("2024", TextNormalizer.fullWidthDigitsToAscii("２０２４"))
    }

    @Test
    fun onlyIdeographsCountAsChinese() {
        assertTrue(TextNormalizer.containsChinese("abc字"))
        // A surrogate pair for an ideograph outside the Basic Multilingual Plane counts too.
        assertTrue(TextNormalizer.containsChinese("\uD840\uDC00"))
        // Kana and the ideographic full stop are not Chinese.
        assertFalse(TextNormalizer.containsChinese("かな。"))
    }
}
