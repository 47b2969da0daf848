/*
 * Each reader looks up the column index by name on every call and reads only when the column is
 * found. A SQL NULL in a column that exists is left to the cursor's own getter.
 */
package welderex.hub

import android.database.Cursor

/**
 * 按列名读取游标当前行；列不存在时字符串为 null，数值为 0。
 */
object CursorReader {
    fun cString(c: Cursor, col: String): String? {
        val index = c.getColumnIndex(col)
        return if (index < 0) null else c.getString(index)
    }

    fun cLong(c: Cursor, col: String): Long {
        val index = c.getColumnIndex(col)
        return if (index < 0) 0L else c.getLong(index)
    }

    fun cInt(c: Cursor, col: String): Int {
        val index = c.getColumnIndex(col)
        return if (index < 0) 0 else c.getInt(index)
    }
}
