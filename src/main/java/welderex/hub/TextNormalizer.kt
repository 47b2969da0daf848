/*
 * Normalizes text for matching and search through stateless helpers whose regexes are compiled
 * once when the object initializes. collapseWhitespace underlies lowercaseAndNormalize,
 * keepHanAndDigits and normalizeForSearch. normalizeForSearch strips diacritics before removing
 * punctuation, so accented Latin letters survive as base letters instead of being deleted. Every
 * lowercase call uses Locale.ROOT, so results do not depend on the device locale.
 */
package welderex.hub

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

/**
 * Shared text normalization helpers.
 */
object TextNormalizer {

    private val whitespaceRegex = "\\s+".toRegex()
    // Keep ASCII letters, digits, spaces and apostrophes; remove everything else.
    private val punctuationKeepSpaceRegex = "[^A-Za-z0-9'\u2019 ]+".toRegex()
    private val punctuationRegex = "[^A-Za-z0-9'\u2019]+".toRegex()
    private val diacriticsPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

    /**
     * Lowercase + collapse whitespace.
     */
    fun lowercaseAndNormalize(text: String): String {
        val t = text.lowercase(Locale.ROOT)
        return collapseWhitespace(t)
    }

    fun containsChinese(input: String): Boolean {
        if (input.isBlank()) return false
        var i = 0
        while (i < input.length) {
            // Walks by code point so ideographs outside the BMP, stored as surrogate pairs, are
            // tested whole.
            val cp = input.codePointAt(i)
            if (isCjkCodePoint(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }

    fun fullWidthDigitsToAscii(text: String): String {
        val sb = ArrayList<Char>(text.length)
        for (ch in text) {
            val code = ch.code
            // Only U+FF10 to U+FF19 are mapped: U+FF15 becomes 0x35, ASCII '5'; every other char,
            // including other full-width forms, passes through.
            val mapped = if (code in 0xFF10..0xFF19) {
                (code - 0xFF10 + 0x30).toChar()
            } else {
                ch
            }
            sb.add(mapped)
        }
        return sb.joinToString("")
    }

    /**
     * Trim and collapse runs of whitespace into a single space.
     */
    fun collapseWhitespace(text: String): String {
        val t = text.trim()
        return t.replace(whitespaceRegex, " ")
    }

    /**
     * Keep only Han characters and digits.
     */
    fun keepHanAndDigits(text: String): String {
        // The regex removes spaces as well, so "第 3 章!" becomes "第3章"; full-width digits are
        // dropped unless fullWidthDigitsToAscii runs first.
        val t = collapseWhitespace(text)
        return nonHanRegex.replace(t, "")
    }

    private val nonHanRegex = "[^\\p{Script=Han}0-9]".toRegex()
    private fun isCjkCodePoint(cp: Int): Boolean {
        return (cp in 0x3400..0x4DBF) ||
                (cp in 0x4E00..0x9FFF) ||
                (cp in 0xF900..0xFAFF) ||
                (cp in 0x20000..0x2A6DF) ||
                (cp in 0x2A700..0x2B73F) ||
                (cp in 0x2B740..0x2B81F) ||
                (cp in 0x2B820..0x2CEAF) ||
                (cp in 0x2CEB0..0x2EBEF) ||
                (cp in 0x2EBF0..0x2EE5F) ||
                (cp in 0x30000..0x3134F) ||
                (cp in 0x2F800..0x2FA1F)
    }

    /**
     * Normalize a query for search.
     * - collapse whitespace
     * - strip diacritics
     * - remove everything but letters/digits/apostrophes (and spaces when keepSpace)
     * - lowercase
     */
    fun normalizeForSearch(text: String, keepSpace: Boolean): String {
        // Example with keepSpace true: "  Café,  Ñandú! " becomes "Café, Ñandú!", then "Cafe,
        // Nandu!", then "Cafe Nandu", then "cafe nandu"; with false it ends as "cafenandu".
        var t = collapseWhitespace(text)
        t = stripDiacritics(t)
        t = if (keepSpace) {
            t.replace(punctuationKeepSpaceRegex, "")
        } else {
            t.replace(punctuationRegex, "")
        }
        return t.lowercase(Locale.ROOT)
    }

    /**
     * Alphanumeric-only normalization (Han + digits + a-z after NFKC and lowercase).
     */
    fun normalizeAlnum(s: String): String {
        // NFKC folds full-width forms, so "ＡＢ１" becomes "ab1", but accents stay, so "é" is removed
        // rather than kept as "e".
        val nfkc = Normalizer.normalize(s, Normalizer.Form.NFKC)
        val lower = nfkc.lowercase(Locale.ROOT)
        return nonHanLatinRegex.replace(lower, "")
    }

    fun isWildcardQuery(s: String): Boolean {
        if (s.isBlank()) return false
        // isLetterOrDigit is Unicode-aware, so "日本*" passes, while any space or other punctuation
        // fails.
        return s.all { ch -> ch.isLetterOrDigit() || ch == '-' || ch == '*' || ch == '?' }
    }

    private val nonHanLatinRegex = "[^\\p{Script=Han}0-9a-z]".toRegex()

    /**
     * Remove diacritics using Unicode NFD decomposition.
     */
    fun stripDiacritics(input: String): String {
        val normalized = Normalizer.normalize(input, Normalizer.Form.NFD)
        return diacriticsPattern.matcher(normalized).replaceAll("")
    }
}
