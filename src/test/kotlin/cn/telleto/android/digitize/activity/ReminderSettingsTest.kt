/*
 * Turns the lesson and review reminders on from their screens, opened through the home's sliding
 * menu, and checks the daily alarm each one sets. RemindReceiver is then run by hand to see which
 * notification it posts. The receiver posts nothing while a screen of the app is in front, so each
 * test pauses and stops the screen before firing. The review test first adds learning records, and
 * the posted text reports how many of those words are due.
 */
package cn.telleto.android.digitize.activity

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.telleto.android.digitize.app.DigitizeApplication
import cn.telleto.android.digitize.receiver.RemindReceiver
import cn.telleto.android.digitize.setting.SlipButton
import cn.telleto.android.digitize.sw_scjscd_10033.R
import com.welderex.framework.api.WelderexAppLearningApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import welderex.hub.ReminderNotifier
import welderex.hub.StringUtils
import welderex.hub.UserSettings
import java.util.Calendar

/** The lesson and review reminders, set on their screens and raised by RemindReceiver. */
@RunWith(RobolectricTestRunner::class)
class ReminderSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Notifications are read from the application, because the receiver runs with the application
     * context.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /** The alarms set through the screen (Robolectric keeps them per context). */
    private fun alarms(screen: Context) = shadowOf(screen.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /** Turns the reminder on and confirms hour:minute in the time dialog. */
    private fun <T : NavbarActivity> turnOnAt(controller: ActivityController<T>, switchId: Int, rowId: Int, hour: String, minute: String): T {
        val screen = controller.get()
        // Turning the switch on reveals the time row; the next line asserts that before the row is
        // clicked.
        screen.findViewById<SlipButton>(switchId)!!.performClick()
        val row = screen.findViewById<View>(rowId)!!
        assertEquals(View.VISIBLE, row.visibility)
        row.performClick()
        // The latest dialog is the time dialog opened by the row click.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.setting_num_hour)!!.setText(hour)
        dialog.findViewById<EditText>(R.id.setting_num_minute)!!.setText(minute)
        dialog.findViewById<View>(R.id.setting_num_confirm)!!.performClick()
        return screen
    }

    /** The settings object outlives each test's application: every test starts with both reminders off. */
    @Before
    fun remindersOff() {
        UserSettings.getInstance().setLessonNotifyEnabled(false)
        UserSettings.getInstance().setReviewNotifyEnabled(false)
    }

    /**
     * The receiver runs synchronously and with a null intent, in place of the alarm.
     */
    private fun fire() = RemindReceiver().onReceive(app, null)

    /** The screen as the home's sliding menu opens it. */
    private fun <T : NavbarActivity> fromMenu(type: Class<T>, itemId: Int): ActivityController<T> {
        val intent = android.content.Intent(app, MainActivity::class.java).putExtra("extra_for_home", true)
        // Each call builds a new home screen.
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        home.onMenuToggleClick()
        home.findViewById<View>(itemId)!!.performClick()
        val started = shadowOf(home).nextStartedActivity
        // The test fails here if the menu item opens any other screen.
        assertEquals(type.name, started.component!!.className)
        return Robolectric.buildActivity(type, started).setup()
    }

    /**
     * Only the local hour and minute are compared, because the alarm's date depends on the current
     * time.
     */
    private fun hourMinute(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }
        .let { it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE) }

    @Test
    fun theLessonReminderIsScheduledAndPostedWhileOnAndNotOnceOff() {
        val controller = fromMenu(SettingLessonNotifyActivity::class.java, R.id.menu_lesson_notify)
        val screen = turnOnAt(controller, R.id.open_lesson_notify, R.id.lesson_notify_time_view, "7", "30")
        // The time entered as 7 and 30 is shown zero-padded.
        assertEquals("07:30", screen.findViewById<TextView>(R.id.lesson_notify_time_text_view)!!.text.toString())
        // single() also checks that exactly one alarm was set.
        val alarm = alarms(screen).single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(7 to 30, hourMinute(alarm.triggerAtTime))
        // If 07:30 has already passed today, the alarm falls on tomorrow.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        assertEquals(RemindReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // While the screen is in front nothing is posted; once the app is in the background it is.
        fire()
        assertNull(notifications.getNotification(ReminderNotifier.COURSE_NOTIFICATION_ID))
        // Stopping the screen puts the app in the background, so the next fire posts.
        controller.pause().stop()
        fire()
        assertNotNull(notifications.getNotification(ReminderNotifier.COURSE_NOTIFICATION_ID))

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // The screen is brought back to the front so its switch can be clicked.
        controller.start().resume()
        // This click turns the reminder off and hides the time row again.
        screen.findViewById<SlipButton>(R.id.open_lesson_notify)!!.performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.lesson_notify_time_view)!!.visibility)
        controller.pause().stop()
        // Once the reminder is off, firing posts nothing, even in the background.
        fire()
        assertNull(notifications.getNotification(ReminderNotifier.COURSE_NOTIFICATION_ID))
    }

    @Test
    fun theReviewReminderCountsTheMemoWordsDueAndAnOutOfRangeTimeIsRefused() {
        // The app's initial data is loaded before the dictionary code is read and the records are
        // added.
        DigitizeApplication.getInstance().loadInitialData()
        val dict = StringUtils.getDefaultDictCode()
        // Learned today: one word due again today (space 0), one in three days.
        WelderexAppLearningApi.addLearningRecord("memo", dict, "w1", "0")
        WelderexAppLearningApi.addLearningRecord("memo", dict, "w2", "3")
        val controller = fromMenu(SettingReviewNotifyActivity::class.java, R.id.menu_review_notify)
        // Hour 25 is refused with the erro_setting toast and no alarm, and the time dialog stays
        // open for another try.
        val screen = turnOnAt(controller, R.id.open_notify, R.id.notify_time_view, "25", "00")
        assertEquals(app.getString(R.string.erro_setting), ShadowToast.getTextOfLatestToast())
        assertTrue(alarms(screen).isEmpty())
        // Only the hour field is changed; the minute field still holds 00.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.setting_num_hour)!!.setText("21")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.setting_num_confirm)!!.performClick()
        assertEquals(21 to 0, hourMinute(alarms(screen).single().triggerAtTime))

        controller.pause().stop()
        fire()
        val posted = notifications.getNotification(ReminderNotifier.REVIEW_NOTIFICATION_ID)
        // The text is remind_review_text formatted with 1, the count of words due today.
        assertEquals(app.getString(R.string.remind_review_text, 1), shadowOf(posted).contentText.toString())
        // The lesson reminder was turned off in remindersOff, so the receiver posts no course
        // notification.
        assertNull(notifications.getNotification(ReminderNotifier.COURSE_NOTIFICATION_ID))
    }
}
