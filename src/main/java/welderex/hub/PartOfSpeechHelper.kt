/*
 * Lazily created singleton that looks up part-of-speech tags in a fixed map, falling back from a
 * longer tag to its first letter.
 */
package welderex.hub

/**
 * 把分词接口返回的词性标记（如 "n"、"v"、"vn"）转换为中文词性名称。
 */
class PartOfSpeechHelper private constructor() {

    /**
     * 未知的细分标记按首字母的大类返回，仍然未知时原样返回；空标记返回 null。
     */
    fun getPosName(pos: String?): String? {
        if (pos.isNullOrEmpty()) {
            return null
        }
        // Lowercasing makes "VN" and "vn" match the same entry; the original pos, not key, is
        // returned when nothing matches.
        val key = pos.lowercase()
        // Example: "vf" is not in the map, so its first letter "v" gives 动词; "zz" matches neither
        // "zz" nor "z" and comes back unchanged.
        return posNames[key] ?: posNames[key.substring(0, 1)] ?: pos
    }

    companion object {
        private val sharedInstance by lazy { PartOfSpeechHelper() }

        fun getInstance(): PartOfSpeechHelper = sharedInstance

        private val posNames = mapOf(
            "n" to "名词",
            "nr" to "人名",
            "ns" to "地名",
            "nt" to "机构名",
            "nz" to "专有名词",
            "nw" to "作品名",
            "v" to "动词",
            "vd" to "副动词",
            "vn" to "名动词",
            "a" to "形容词",
            "ad" to "副形词",
            "an" to "名形词",
            "b" to "区别词",
            "d" to "副词",
            "m" to "数词",
            "q" to "量词",
            "r" to "代词",
            "p" to "介词",
            "c" to "连词",
            "u" to "助词",
            "e" to "叹词",
            "y" to "语气词",
            "o" to "拟声词",
            "t" to "时间词",
            "s" to "处所词",
            "f" to "方位词",
            "h" to "前缀",
            "k" to "后缀",
            "x" to "字符串",
            "w" to "标点"
        )
    }
}
