/*
 * Recall group kinds keyed by integer id. fromId looks the id up in a map built once from all
 * entries and returns null when nothing matches.
 */
package com.welderex.ciku.search

enum class RecallGroupType(internal val id: Int) {
    HEADWORD(0),
    DERIVED(1),
    ASSOCIATED(2),
    FUZZY(3),
    ZH_PREFIX(4),
    ZH_INFIX(5),
    ZH_SUFFIX(6),
    MIXED_PREFIX(7),
    PHRASE(8),
    SENTENCE(9),
    BX(10),
    CKJL(11),
    ZH_DEF(13);

    companion object {
        private val BY_ID = values().associateBy { it.id }

        fun fromId(id: Int): RecallGroupType? = BY_ID[id]
    }
}
