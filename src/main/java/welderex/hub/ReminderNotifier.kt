/*
 * Builds and posts the course and review reminders on one shared channel. Both public entry points
 * only pick a notification id and a text and hand them to notify. notify creates the channel when
 * needed, wraps a launch of the start screen in a pending intent and posts the result under that
 * id.
 */
package welderex.hub

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import cn.telleto.android.digitize.activity.StartActivity
import cn.telleto.android.digitize.sw_scjscd_10033.R

/**
 * Posts the study reminders. Each kind has its own notification id, so a new one replaces the one
 * still shown; a tap opens the app from its start screen.
 */
object ReminderNotifier {
    private const val CHANNEL_ID = "study_reminder"
    const val COURSE_NOTIFICATION_ID = 0x21
    const val REVIEW_NOTIFICATION_ID = 0x22

    @JvmStatic
    fun showCourseNotification(context: Context) {
        notify(context, COURSE_NOTIFICATION_ID, context.getString(R.string.remind_course_text))
    }

    @JvmStatic
    fun showReviewNotification(count: Int, context: Context) {
        notify(context, REVIEW_NOTIFICATION_ID, context.getString(R.string.remind_review_text, count))
    }

    private fun notify(context: Context, id: Int, text: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8, and re-creating one with the same id does not add a
        // second channel, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.remind_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val open = Intent(context, StartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The notification id doubles as the request code, so the two kinds keep separate pending
        // intents; FLAG_IMMUTABLE is required for pending intents from Android 12.
        val contentIntent = PendingIntent.getActivity(
            context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon_new)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }
}
