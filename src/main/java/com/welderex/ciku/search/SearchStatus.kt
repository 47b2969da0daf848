/*
 * Maps integer status codes to search statuses, and marks which statuses can be cached.
 */
package com.welderex.ciku.search

enum class SearchStatus(internal val id: Int) {
    OK(0),
    TRUNCATED(1),
    DEGRADED(2),
    CANCELLED(3),
    INDEX_MISSING(4),
    INDEX_CORRUPT(5),
    INDEX_STALE(6),
    GENERATING(7),
    UNSUPPORTED_TYPE(8);

    /**
     * True only for OK and TRUNCATED. Every other status, such as DEGRADED or CANCELLED, is not
     * cacheable.
     */
    internal val cacheable: Boolean get() = this == OK || this == TRUNCATED

    companion object {
        // 未知状态码按索引损坏处理
        fun fromId(id: Int): SearchStatus =
            entries.firstOrNull { it.id == id } ?: INDEX_CORRUPT
    }
}
