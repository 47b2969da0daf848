/*
 * Internal query routing categories, each carrying an integer id.
 */
package com.welderex.ciku.search

internal enum class QueryRoute(internal val id: Int) {
    NORMAL(0), AFFIX(1), WILDCARD(2), INVALID(3)
}
