package welderex.hub

import com.welderex.framework.api.WelderexAppEnvApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Day boundaries and formatting of millisecond timestamps in the device time zone. "Now" is the
 * server-calibrated time.
 */
object TimeUtil {

    private const val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"

    /** Start (00:00:00.000) of the day holding time, in milliseconds. */
    fun zeroTime(time: Long): Long {
        return Calendar.getInstance().apply {
            timeInMillis = time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    fun formatCurrent(format: String?): String = format(WelderexAppEnvApi.servertime, format)

    /** A null format gives "yyyy-MM-dd HH:mm:ss". */
    fun format(time: Long, format: String?): String {
        return SimpleDateFormat(format ?: DEFAULT_FORMAT, Locale.getDefault()).format(Date(time))
    }

    /** A duration as "HH:mm:ss", e.g. 3725 gives "01:02:05". */
    fun secondToTime(second: Int): String {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60)
    }

    /** Seconds since midnight as a clock time "HH:mm", e.g. 30600 gives "08:30". */
    fun secondToTimePoint(second: Int): String {
        return String.format(Locale.ROOT, "%02d:%02d", second / 3600 % 24, second % 3600 / 60)
    }
}
