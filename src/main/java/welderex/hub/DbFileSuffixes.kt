package welderex.hub

/**
 * The files SQLite keeps for one database: the database itself, its rollback journal, and its
 * write-ahead log with the shared-memory index.
 */
object DbFileSuffixes {
    fun list(): Iterable<String> = listOf("", "-journal", "-wal", "-shm")
}
