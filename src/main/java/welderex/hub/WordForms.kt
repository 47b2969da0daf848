/*
 * Holds a word's original text, its position, a prefix flag and a read-only copy of its forms.
 */
package welderex.hub

import java.util.Collections

/**
 * 表示词汇中可匹配的变体。
 */
class WordForms(
    val originalPosition: Int,
    val original: String,
    forms: List<String>,
    val prefix: Boolean,
) {
    val forms: List<String> = Collections.unmodifiableList(ArrayList(forms))

    /**
     * Returns an empty string when there are no forms.
     */
    fun getPrimaryForm(): String {
        return forms.firstOrNull() ?: ""
    }
}
