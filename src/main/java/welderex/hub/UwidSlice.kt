package welderex.hub

/**
 * Read-only view of `ids[from until to]`, each id as its decimal string.
 */
internal class UwidSlice(
    private val ids: IntArray,
    private val from: Int,
    private val to: Int,
) : AbstractList<String>() {
    override val size: Int get() = to - from

    override fun get(index: Int): String {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index=$index size=$size")
        return ids[from + index].toString()
    }
}
