/*
 * Defines the search types, each with a public integer id and a private rule for turning a raw
 * query into the forms array that is passed on. English word types trim and lowercase the query,
 * phrase and sentence types only lowercase it, and Chinese, lemma and definition types pass it
 * unchanged. forms always returns a single-element array.
 */
package com.welderex.ciku.search

import java.util.Locale

enum class SearchType(val id: Int, private val form: FormKind) {

    EN_EXACT(0, FormKind.ENGLISH_WORD),
    EN_PREFIX(1, FormKind.ENGLISH_WORD),
    EN_SUFFIX(2, FormKind.ENGLISH_WORD),
    EN_SUGGEST_PREFIX(3, FormKind.ENGLISH_WORD),
    EN_SUGGEST_SUFFIX(4, FormKind.ENGLISH_WORD),
    EN_FUZZY(5, FormKind.ENGLISH_WORD),
    EN_WILDCARD(6, FormKind.ENGLISH_WORD),
    ZH_EXACT(7, FormKind.RAW),
    ZH_PREFIX(8, FormKind.RAW),
    ZH_INFIX(9, FormKind.RAW),
    ZH_SUFFIX(10, FormKind.RAW),
    ZH_WILDCARD(11, FormKind.RAW),
    PHRASE(12, FormKind.LOWERCASE),
    ZH_PHRASE(13, FormKind.RAW),
    SENTENCE(14, FormKind.LOWERCASE),
    ZH_SENTENCE(15, FormKind.RAW),
    LEMMA_STEM(16, FormKind.RAW),
    LEMMA_VARIANTS(17, FormKind.RAW),
    LEMMA_FAMILY(18, FormKind.RAW),
    ZH_DEF(20, FormKind.RAW),
    PHRASE_SUGGEST(21, FormKind.LOWERCASE);

    /**
     * For the query "  Apple ", EN_EXACT yields ["apple"]. PHRASE yields ["  apple "], keeping the
     * spaces, and ZH_EXACT returns the text untouched. Locale.ROOT keeps lowercasing independent
     * of the device locale.
     */
    internal fun forms(query: String): Array<String> = when (form) {
        FormKind.ENGLISH_WORD -> arrayOf(query.trim().lowercase(Locale.ROOT))
        FormKind.LOWERCASE -> arrayOf(query.lowercase(Locale.ROOT))
        FormKind.RAW -> arrayOf(query)
    }

    private enum class FormKind { ENGLISH_WORD, LOWERCASE, RAW }
}
