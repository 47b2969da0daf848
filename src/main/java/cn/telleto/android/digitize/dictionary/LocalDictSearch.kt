package cn.telleto.android.digitize.dictionary

import com.welderex.ciku.search.LexiconNative
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.base.AppBaseApplication
import org.json.JSONArray
import org.json.JSONObject
import welderex.hub.LexiconSearch
import welderex.hub.StudyEntity

/**
 * Lookups in the dictionary shipped with the app: each file assets/dict/<type>.txt holds the
 * entries of one index type, one a line, tab-separated: headword, phonetic, part of speech,
 * meanings, related headwords (comma-separated). Lines starting with '#' are comments.
 */
class LocalDictSearch private constructor() {

    companion object {
        private val shared by lazy { LocalDictSearch() }

        private const val DICT_DIR = "dict"

        @JvmStatic
        fun getInstance(): LocalDictSearch = shared

        private fun isChinese(c: Char) = Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN

        private fun isLatin(c: Char) = c in 'a'..'z' || c in 'A'..'Z'
    }

    /** Entries by index type, each type's keyed by lower-case headword in alphabetical order. */
    private val dicts: Map<String, Map<String, BaseWord>> by lazy { load() }

    private fun load(): Map<String, Map<String, BaseWord>> {
        val assets = AppBaseApplication.application.assets
        val result = LinkedHashMap<String, Map<String, BaseWord>>()
        for (name in assets.list(DICT_DIR).orEmpty().sorted()) {
            if (!name.endsWith(".txt")) continue
            val entries = sortedMapOf<String, BaseWord>()
            assets.open("$DICT_DIR/$name").bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (line.isBlank() || line.startsWith("#")) continue
                    val fields = line.split('\t')
                    val word = fields[0].trim()
                    val related = JSONArray()
                    fields.getOrNull(4)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { related.put(it) }
                    val entry = JSONObject()
                        .put("word", word)
                        .put("phonetic", fields.getOrNull(1).orEmpty())
                        .put("pos", fields.getOrNull(2).orEmpty())
                        .put("meaning", fields.getOrNull(3).orEmpty())
                        .put("related", related)
                    entries[word.lowercase()] = BaseWord(entry.toString())
                }
            }
            result[name.removeSuffix(".txt")] = entries
        }
        return result
    }

    /**
     * The entry whose headword is key, letter case aside, from any index type; null when the
     * dictionary has none.
     */
    fun searchByKey(key: String): BaseWord? {
        val lower = key.lowercase()
        return dicts.values.firstNotNullOfOrNull { it[lower] }
    }

    /**
     * The headwords of the index type that start with prefix, letter case aside, in alphabetical
     * order; null when the dictionary has no such type.
     */
    fun searchByPrefix(type: String?, prefix: String): List<String>? {
        val entries = dicts[type] ?: return null
        val lower = prefix.lowercase()
        return entries.filterKeys { it.startsWith(lower) }.values.map { JSONObject(it.insideJsonData).getString("word") }
    }

    private fun dtype(): String = WelderexAppEnvApi.atypeId.toString()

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
