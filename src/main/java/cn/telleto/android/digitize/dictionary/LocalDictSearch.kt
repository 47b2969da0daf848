package cn.telleto.android.digitize.dictionary

import com.welderex.ciku.search.LexiconNative
import com.welderex.ciku.search.SearchType
import com.welderex.framework.api.WelderexAppEnvApi
import org.json.JSONObject
import welderex.hub.LexiconSearch
import welderex.hub.SearchItem
import welderex.hub.StudyEntity

/**
 * Lookups in the dictionary installed on the device, through the lexicon index of the app's type.
 */
class LocalDictSearch private constructor() {

    companion object {
        private val shared by lazy { LocalDictSearch() }

        @JvmStatic
        fun getInstance(): LocalDictSearch = shared

        private fun isChinese(c: Char) = Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN

        private fun isLatin(c: Char) = c in 'a'..'z' || c in 'A'..'Z'
    }

    private fun dtype(): String = WelderexAppEnvApi.atypeId.toString()

    /**
     * The first entry found for key, or null when the dictionary has none.
     */
    fun searchByKey(key: String): SearchItem? {
        val type = if (key.any { isChinese(it) }) SearchType.ZH_EXACT else SearchType.EN_EXACT
        return LexiconSearch.search(type, key, dtype()).items.firstOrNull()
    }

    /**
     * The word of text under the tapped character at originLength, as a highlight reply for the
     * page: prevText is the part of the word before that character, nextText the rest from it on.
     * An English word runs over its letters; a Chinese one is the segmenter's word, or the character
     * alone. Null when there is no word under the character.
     */
    fun splitWord(text: String, originLength: Int): JSONObject? {
        if (originLength < 0 || originLength >= text.length) return null
        val bounds = wordBounds(text, originLength) ?: return null
        return JSONObject()
            .put("action", "highLight")
            .put("prevText", text.substring(bounds.first, originLength))
            .put("nextText", text.substring(originLength, bounds.second))
    }

    private fun wordBounds(text: String, index: Int): Pair<Int, Int>? {
        val c = text[index]
        if (isLatin(c)) {
            var start = index
            while (start > 0 && isLatin(text[start - 1])) start--
            var end = index + 1
            while (end < text.length && isLatin(text[end])) end++
            return start to end
        }
        if (!isChinese(c)) return null
        var from = 0
        for (token in LexiconSearch.analyzeChinese(text, dtype()).tokens) {
            if (token.isEmpty()) continue
            val at = text.indexOf(token, from)
            if (at < 0) continue
            if (index >= at && index < at + token.length) return at to at + token.length
            from = at + token.length
        }
        return index to index + 1
    }

    /**
     * The node id of a study tree. The installed dictionary carries no study trees, so there is
     * none to find.
     */
    fun searchStudyEntityById(id: String?): StudyEntity? = null

    /**
     * The abbreviation (缩略语) entry uwid. The installed dictionary has no abbreviation list, so
     * there is none to find.
     */
    fun searchSuolueyuByUwid(uwid: String?): BaseWord? = null

    /**
     * Frees the native indexes when the app is left; they are opened again on the next lookup.
     */
    fun closeLocalDict() {
        if (LexiconSearch.indexPath != null && LexiconNative.getIsLoaded()) {
            LexiconNative.nativeRelease(false, "closeLocalDict")
        }
    }
}
