package welderex.hub

/**
 * 一段字节数据及其起始 uwid。
 */
class ByteSlice(val bytes: ByteArray, val startUwid: Int)
