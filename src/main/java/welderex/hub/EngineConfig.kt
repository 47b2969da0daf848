package welderex.hub

/**
 * Per-dtype settings of a [HybridSearchEngine], also the unit of work for [SearchGenerator].
 *
 * [sources] are read again on every call, so a source that changes later is picked up.
 * [hasChinese] enables the Chinese head index (`hd_word_<language>_zh`).
 */
class EngineConfig(
    val language: String,
    val hasChinese: Boolean,
    val dictionary: ByteSlice?,
    val engineOptions: EngineOptions,
    val wildcardEnabled: Boolean,
    val affixEnabled: Boolean,
    val sources: Sources,
    /** Generation of the English indexes; null means they are not generated on this device. */
    val generation: GenerationSpec?,
    /** Generation of the Chinese indexes; null means they are not generated on this device. */
    val chineseGeneration: GenerationSpec?,
) {
    /** Pattern indexes only serve the affix and wildcard routes. */
    val supportsPattern: Boolean get() = affixEnabled || wildcardEnabled

    class EngineOptions(
        val isSuggestMode: Boolean,
        val maxThreads: Int,
        val chineseNormalize: Boolean,
    )

    /** The word source is the main dictionary, the sentence source its example sentences. */
    class Sources(
        val word: () -> Source?,
        val sentence: () -> Source?,
        val phrase: () -> Source?,
    )
}
