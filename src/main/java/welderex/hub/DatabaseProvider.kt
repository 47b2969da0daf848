package welderex.hub

import org.sqlite.database.sqlite.SQLiteDatabase

/**
 * Entry point of the hub stores to the hub database.
 */
object DatabaseProvider {
    val accessor: DatabaseAccessor = DatabaseAccessor()

    fun openDatabase(writable: Boolean): SQLiteDatabase? = accessor.database(writable)

    fun getDb(writable: Boolean): SQLiteDatabase? = accessor.database(writable)

    /**
     * Quotes each item for an SQL IN list, doubling single quotes: [a, b'c] gives ('a','b''c').
     */
    fun buildInClause(items: List<String>): String =
        items.joinToString(",", "(", ")") { "'" + it.replace("'", "''") + "'" }
}
