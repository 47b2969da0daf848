package welderex.hub

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.util.Calendar

/**
 * Check-in days and page durations of the current user, read from table_page_during_info (one row
 * per day and page type: zero_time = start of the day in seconds, duration in milliseconds, state 3
 * = deleted). A day counts as checked in for a type when it has a row of that type.
 */
object CheckInStats {

    private const val TAG = "CheckInStats"
    private const val TABLE = "table_page_during_info"

    /**
     * Consecutive checked-in days ending today; when today has no row yet the run ending yesterday
     * is counted, so the streak only breaks after a whole day without check-in.
     */
    fun continuousCheckInDays(type: Int): Int {
        val days = queryDays(intArrayOf(type))
        val day = Calendar.getInstance().apply { timeInMillis = TimeUtil.zeroTime(WelderexAppEnvApi.servertime) }
        if (!days.contains(day.timeInMillis / 1000L)) {
            day.add(Calendar.DAY_OF_MONTH, -1)
        }
        var count = 0
        while (days.contains(day.timeInMillis / 1000L)) {
            count++
            day.add(Calendar.DAY_OF_MONTH, -1)
        }
        return count
    }

    /** Days with a row of any of the given types. */
    fun totalCheckInDays(vararg type: Int): Int = queryDays(type).size

    /** Total milliseconds over all days. */
    fun totalPageDuration(type: Int): Long {
        return sumDuration("uid=? and type=? and state!=3", arrayOf(WelderexAppAccountApi.currentLoginUserUid, type.toString()))
    }

    /** Milliseconds on the day holding date (a millisecond timestamp). */
    fun totalPageDurationForDate(type: Int, date: Long): Long {
        val zeroTime = TimeUtil.zeroTime(date) / 1000L
        return sumDuration(
            "uid=? and type=? and zero_time=? and state!=3",
            arrayOf(WelderexAppAccountApi.currentLoginUserUid, type.toString(), zeroTime.toString())
        )
    }

    private fun queryDays(types: IntArray): Set<Long> {
        val days = HashSet<Long>()
        if (types.isEmpty()) return days
        try {
            val db = AppBaseApplication.application.getDatabase(false) ?: return days
            val marks = types.joinToString(",") { "?" }
            val args = arrayOf(WelderexAppAccountApi.currentLoginUserUid) + types.map { it.toString() }
            db.rawQuery("select distinct zero_time from $TABLE where uid=? and type in ($marks) and state!=3;", args).use { cursor ->
                while (cursor.moveToNext()) {
                    days.add(cursor.getLong(0))
                }
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
        }
        return days
    }

    private fun sumDuration(where: String, args: Array<String>): Long {
        try {
            val db = AppBaseApplication.application.getDatabase(false) ?: return 0L
            db.rawQuery("select sum(duration) from $TABLE where $where;", args).use { cursor ->
                if (cursor.moveToFirst()) return cursor.getLong(0)
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
        }
        return 0L
    }
}
