package welderex.hub

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import cn.telleto.android.digitize.receiver.RemindReceiver
import java.util.Calendar

/**
 * Sets the daily alarms of the lesson and the review reminder at their "HH:mm" times; the alarm of
 * a reminder that is off is cancelled. Both alarms go to RemindReceiver.
 */
object NotifyScheduler {
    private const val LESSON_REQUEST = 1
    private const val REVIEW_REQUEST = 2

    @JvmStatic
    fun schedule(context: Context) {
        val settings = UserSettings.getInstance()
        scheduleDaily(context, LESSON_REQUEST, settings.isLessonNotifyEnabled, settings.lessonNotifyTime)
        scheduleDaily(context, REVIEW_REQUEST, settings.isReviewNotifyEnabled, settings.reviewNotifyTime)
    }

    private fun scheduleDaily(context: Context, requestCode: Int, enabled: Boolean, time: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, RemindReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (!enabled) {
            alarmManager.cancel(pendingIntent)
            return
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(time, System.currentTimeMillis()), AlarmManager.INTERVAL_DAY, pendingIntent)
    }

    /** The next moment, after now, that the clock shows time ("HH:mm"). */
    private fun nextTime(time: String, now: Long): Long {
        val parts = time.split(":")
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, parts[0].trim().toInt())
            set(Calendar.MINUTE, parts.getOrNull(1)?.trim()?.toInt() ?: 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (calendar.timeInMillis <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return calendar.timeInMillis
    }
}
