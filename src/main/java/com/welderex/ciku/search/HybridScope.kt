/*
 * Lists the hybrid search scopes, each with an internal integer id.
 */
package com.welderex.ciku.search

enum class HybridScope(internal val id: Int) {
    WORD(0),
    PHRASE(1),
    SENTENCE(2),
    BX(3),
    CKJL(4),
}
